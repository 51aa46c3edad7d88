/*
 * An activity that lists a fixed set of radio tracks in a RecyclerView and controls playback
 * through a bound AudioService, with play, pause and stop buttons, a time readout, long-press
 * actions and track-info dialogs. onStart binds the audio service and registers three local
 * broadcast receivers, and onStop undoes all of this; when the service connects, the activity
 * matches its playlist against whatever the service already holds. The playlist is either built
 * from resource arrays in onCreate or, when expandable, loaded, expanded and saved by
 * Radio135823_PlaylistManager, which passes the result back through a static shared playlist and a
 * broadcast. Shuffle and repeat choices are stored in shared preferences, and sound-setting
 * actions pass through write-settings and storage permission steps before SetRingtoneService is
 * started.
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

public class Radio135823 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Request codes for the storage-permission prompt. Each value also serves as the pending sound
	 * type, so setSoundWithPermission and onRequestPermissionsResult can map it back to a
	 * RingtoneManager type. REQUEST_WRITE_SETTINGS has a separate value so onActivityResult can
	 * recognise the return from the system write-settings screen.
	 */
	private final static int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private final static int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
	private final static int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
	private final static int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Context-menu group ids. onContextItemSelected switches on the group id and reads the
	 * playlist position from the item id. onCreateItemContextMenu adds only the track-info,
	 * ringtone, notification, alarm and share entries.
	 */
	private final static int ID_CONTEXT_RINGTONE = 1;
	private final static int ID_CONTEXT_NOTIFICATION_SOUND = 2;
	private final static int ID_CONTEXT_ALARM_SOUND = 3;
	private final static int ID_CONTEXT_SHARE = 4;
	private final static int ID_CONTEXT_TRACK_INFO = 6;
	private final static int ID_CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private final static int ID_CONTEXT_DOWNLOAD = 12;
	private final static int ID_CONTEXT_CANCEL_CACHING = 13;
	private final static int ID_CONTEXT_PLAY_TRACK = 14;
	private final static int ID_CONTEXT_PLAY = 15;
	private final static int ID_CONTEXT_PAUSE = 16;
	private final static int ID_CONTEXT_STOP = 17;
	private final static int ID_CONTEXT_STOP_WITHOUT_RESETTING = 18;
	private final static int ID_CONTEXT_DELETE = 19;
	/**
	 * Ids of the managed dialogs. onCreateDialog builds them and onPrepareDialog fills them each
	 * time they are shown.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Static, so both values are shared by every instance of this activity; parentChecker answers
	 * isParentReachable.
	 */
	static private boolean enabled = true;
	static private MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * Together these hold a sound request across the permission prompts. A value of -1 in either
	 * field means nothing is pending. Each path that finishes or abandons the request sets both
	 * back to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemId = -1;
	private int textColor = -536870913;
	private int tintColor = -536870913;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	private CacheSyncTask cacheSyncTask;
	/**
	 * serviceBound is true from onServiceConnected until onStop unbinds or the service
	 * disconnects. serviceBinding stops onStart from calling bindService a second time while a
	 * bind is still in progress.
	 */
	private boolean serviceBound;
	private boolean cacheBound;
	private boolean serviceBinding;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private Toast toast;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Flip state for the blinker. Each tick shows or hides the time view and then inverts this
	 * flag, so the time of a paused track flashes.
	 */
	private boolean titleVisibleToggle = false;
	private final Handler handler = new Handler();
	private AudioCacheService audioCacheService;
	private int rotation = -1;
	private String statusText;
	// Track index to start playing once the service is connected
	private int autoPlayTrack = -1;
	/**
	 * The playlist shown by the adapter. If the connected service is already playing an equivalent
	 * list, this field is replaced by the service's own object, so position changes made by the
	 * service appear in the list.
	 */
	private Playlist playlist;
	/**
	 * When no autoPlayTrack is set and this is true, track 0 starts once both the service and the
	 * playlist are available; it is cleared after use.
	 */
	private boolean pendingAutoPlay;
	/**
	 * playlistExpandable means the playlist manager loads, expands and saves the list instead of
	 * onCreate building it inline. needRefresh keeps the refresh menu item, and retainingInstance
	 * marks a configuration-change retention in progress.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	private boolean needRefresh;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records that the refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu then starts the spinner.
	 */
	private boolean progressWhenReady;
	private View trackInfoView;
	/**
	 * True while the track-info dialog is open. It is saved across recreation, and onCreate then
	 * reloads the playlist with a maximum age of zero.
	 */
	private boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * pendingItem is the item whose info is being fetched; when it is non-null, preparing
	 * DIALOG_GETTING_TRACK_INFO starts a fetch task. lastBadHtml is the last stream URL whose
	 * fetch reported code -1 or -3, and isNewHtml prevents that URL from being fetched again.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingInfoTask;
	volatile String lastBadHtml;
	private CacheLoader infoTaskHolder;
	// Connection to the audio service
	private ServiceConnection playlistConnection = new ServiceConnection() {
		// When the service connects, the activity keeps a reference to it, updates the now-playing
		// display, matches playlists and then runs any auto-play request that was waiting for the
		// service.
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder carries a reference to the service, and get() can yield null; the
			// audioService null checks below allow for that.
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updateNowPlaying();
			// If the service is paused on this activity's playlist, blinking resumes so the paused
			// time keeps flashing after a reconnect.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if (Radio135823.this.playlist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				if (playlist != null && playlist.size() != 0) {
					// Service is already playing, see if it's the
					// same as our playlist
					if (Radio135823.this.playlist.isSameAs(playlist)) {
						// The playlists are the same, so use the service's
						// object so that the track position updates are
						// reflected in our adapter
						Radio135823.this.playlist = playlist;
						// Each place in this class that hands the playlist to the service sets the
						// same playerType value; the play-when-ready flag is cleared as well.
						audioService.playerType = 3;
						Radio135823.this.audioService.setPlayWhenReady(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				} else {
					// Initially set the player settings so it's ready when user presses play
					audioService.setPlaylist(Radio135823.this.playlist);
					audioService.playerType = 3;
					Radio135823.this.audioService.setPlayWhenReady(false);
				}
				// && binds tighter than ||, so this plays when the service is stopped, or when it
				// is paused on a different playlist. Example: launched with AutoPlayTrack 2 while
				// the service is stopped gives playTrack(2). If the service is playing anything,
				// or is paused on this same list, nothing starts. In every case the request is
				// used up.
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = Radio135823.this.playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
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
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			// When the cache service connects, it is told its current cache file and which data
			// file to load.
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadFile("Radio135823_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			// infoTaskHolder is dropped together with the cache binding.
			infoTaskHolder = null;
		}
	};
	/**
	 * The blinker toggles the time view each tick. It starts when playback pauses and stops on
	 * play, prepare, stop and onStop. Each stop also forces the view visible, so it is never left
	 * hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisibleToggle ? View.VISIBLE : View.INVISIBLE);
				titleVisibleToggle = !titleVisibleToggle;
			}
		}
	});
	// The periodic updater
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reads the service's position; -1 means unknown and shows 0:00. The runnable posts
			// itself again every 1000 ms only while the service reports it is playing, so the loop
			// ends by itself once playback stops. When a seek bar exists, the bar moves as well.
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Post again in 1 second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Post again in 1 second
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Lowercases the prefix and adds a suffix: "Radio" becomes "radio_event".
	 */
	private static String eventName() {
		return "Radio" .toLowerCase() + "_event";
	}

	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			eventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					contextMenu.setHeaderTitle(item.title);
					contextMenu.add(ID_CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				} else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasTelephony()) {
					contextMenu.add(ID_CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationSoundEnabled) {
					contextMenu.add(ID_CONTEXT_NOTIFICATION_SOUND, position, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmSoundEnabled) {
					contextMenu.add(ID_CONTEXT_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					contextMenu.add(ID_CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio135823_activity_title);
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
	 * Delegates to the shared static ParentChecker with a fixed key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingItemId != -1) {
					// The user granted permission
					setSoundWithPermission(pendingRingtoneType, pendingItemId);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The playlist is handed over first, and the current index is sent with it (0
					// when there is no playlist), so the service starts at the highlighted row.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
					startService(intent);
					eventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.prev) {
				// If the service is playing this playlist, the service moves to the previous or
				// next track. Otherwise only the local playlist's current index moves and the list
				// is redrawn; no playback starts.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Reads the effective mode through getShuffleMode, where the stored preference
				// wins. SEQUENTIAL switches to SHUFFLE, and any other mode switches to SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeat;
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
				// unset mode counts as OFF, so the first tap then selects ONE_TRACK.
				repeat = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeat) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		int order = item.getItemId();
		if (order != -1) {
			int id = item.getGroupId();
			switch (id) {
				default:
					return super.onContextItemSelected(item);
				case ID_CONTEXT_TRACK_INFO: {
					// Stores the item and shows the progress dialog. The fetch itself starts in
					// onPrepareDialog, which reads pendingItem.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(order);
						if (audioItem != null) {
							boolean isStream = audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				case ID_CONTEXT_RINGTONE: {
					// On API 23 and later, without write-settings permission, the user is first
					// sent to the settings screen. Otherwise the request goes straight to the
					// storage-permission check. The same constant serves as both the permission
					// request code and the sound type.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, order);
						} else {
							requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, order);
						}
						break;
					}
					break;
				}
				case ID_CONTEXT_ALARM_SOUND: {
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, order);
						}
						else {
							requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, order);
						}
						break;
					}
					break;
				}
				case ID_CONTEXT_NOTIFICATION_SOUND: {
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, order);
						}
						else {
							requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, order);
						}
						break;
					}
					break;
				}
				case ID_CONTEXT_SHARE:
					// The share text comes from describeTrack. An empty result falls back to a
					// listening message that names the app, and the chooser is opened only when an
					// intent was built.
					if (shareEnabled) {
						intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(order);
							if (audioItem != null) {
								String message = describeTrack(audioItem);
								if (message.length() == 0) {
									message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							break;
						}
					}
					break;
				// Both play entries start the long-pressed row through playTrack.
				case ID_CONTEXT_PLAY:
				case ID_CONTEXT_PLAY_TRACK: {
					playTrack(order);
					eventName();
					getActivityTitleForAnalytics();
					break;
				}
				case ID_CONTEXT_PAUSE: {
					// Pause acts only when the long-pressed row is the current track and the
					// service holds an equivalent playlist. Any other row does nothing.
					if (audioService != null && playlist != null) {
						boolean pause = false;
						Playlist currentPlaylist = audioService.getPlaylist();
						if (playlist.isSameAs(currentPlaylist)) {
							pause = playlist.isCurrentIndex(order);
						}
						if (pause) {
							// User long-pressed on the track being played - pause it
							audioService.playerType = 3;
							audioService.setPlayWhenReady(false);
							Intent currentService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(currentService);
						}
					}
					break;
				}
				case ID_CONTEXT_STOP: {
					// Stop uses the same current-track check as pause, then clears play-when-ready
					// and sends the service's stop action.
					if (audioService != null && playlist != null) {
						boolean stop = false;
						Playlist currentPlaylist = audioService.getPlaylist();
						if (playlist.isSameAs(currentPlaylist)) {
							stop = playlist.isCurrentIndex(order);
						}
						if (stop) {
							// User long-pressed on the track being played - stop it
							audioService.playerType = 3;
							audioService.setPlayWhenReady(false);
							Intent currentService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(currentService);
						}
					}
					break;
				}
				case ID_CONTEXT_STOP_WITHOUT_RESETTING: {
					// For the current track, play-when-ready is cleared, the service position is
					// reset and the cached progress is zeroed. For any other row only the cached
					// progress is zeroed, which needs the cache service. The list is redrawn
					// whenever something changed.
					if (audioService != null && playlist != null) {
						boolean changed = false;
						boolean stop = false;
						Playlist currentPlaylist = audioService.getPlaylist();
						if (playlist.isSameAs(currentPlaylist)) {
							stop = playlist.isCurrentIndex(order);
						}
						if (stop) {
							// User long-pressed on the track being played - stop it
							audioService.playerType = 3;
							audioService.setPlayWhenReady(false);
							audioService.resetPosition();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(order), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(order), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case ID_CONTEXT_DOWNLOAD: {
					// Only downloadable items that are not live streams are accepted. A bound
					// cache service is called directly; otherwise a DOWNLOAD intent starts the
					// cache service with autoplay off.
					if (playlist != null) {
						AudioItem itemToDownload = playlist.getItem(order);
						if (itemToDownload != null && itemToDownload.isDownloadable() && !itemToDownload.type.isLiveStream()) {
							AudioCacheService service = audioCacheService;
							if (service != null) {
								service.downloadFile(itemToDownload.uri);
							} else {
								Intent downloadService = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadService.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", itemToDownload.uri);
								downloadService.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
								startService(downloadService);
							}
						}
					}
					break;
				}
				case ID_CONTEXT_DOWNLOAD_AND_PLAY: {
					// Builds a PLAY intent for AudioService carrying the track index, playlist id,
					// manager prefix, optional title and a pending intent that reloads the saved
					// playlist file. The cache service receives this intent wrapped as a
					// PendingIntent and fires it after the download.
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(order);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							final int requestCode = IdGenerator.next();
							Playlist toDownload = playlist;
							String title = selectedItem.title;
							Intent playIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY", null,
									this, AudioService.class);
							playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", order);
							playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);

							if (toDownload != null) {
								playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", toDownload.id);
							}
							playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX", Radio135823_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", title);
							}

							Intent loadIntent = Radio135823_PlaylistManager.createLoadIntent(this, "Radio135823_playlist.json");
							// Each PendingIntent gets a fresh IdGenerator request code. With flags
							// 0, getService would otherwise return an existing matching
							// PendingIntent with its old extras.
							PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
							PendingIntent downloadPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (downloadPendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(selectedItem.uri, false, true, downloadPendingIntent);
								} else {
									Intent downloadService = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									downloadService.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", selectedItem.uri);
									// Start playing automatically
									downloadService.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
									downloadService.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", downloadPendingIntent);
									startService(downloadService);
								}
								eventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
										.show();
							}
						}
					}
					break;
				}
				case ID_CONTEXT_DELETE: {
					// Delete follows the download pattern: the cache service is called directly if
					// bound, otherwise a DELETE intent with the item's URI is sent.
					if (playlist != null) {
						AudioItem itemToDelete = playlist.getItem(order);
						if (itemToDelete != null) {
							AudioCacheService service = audioCacheService;
							if (service != null) {
								service.deleteDownload(itemToDelete.uri);
							} else {
								Intent deleteService = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE",
										null, this.getApplicationContext(), AudioCacheService.class);
								deleteService.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", itemToDelete.uri);
								startService(deleteService);
							}
						}
					}
					break;
				}
				case ID_CONTEXT_CANCEL_CACHING: {
					// Cancelling needs a bound cache service; there is no intent fallback.
					if (playlist != null && audioCacheService != null) {
						final AudioItem selectedItem = playlist.getItem(order);
						if (selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Saves the list scroll position and playlist state whenever the activity leaves the
		// foreground, and clears the retention marker.
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean doDefault = false;
		int id = item.getItemId();
		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (id == R.id.refresh) {
			// Saves the scroll position, then asks the manager to rebuild the list from resources;
			// expandPlaylist starts the spinner.
			savePlaybackState();
			expandPlaylist();
			eventName();
			getActivityTitleForAnalytics();

		} else if (id == R.id.share) {
			// With a current track in the service, its now-playing text is wrapped in the
			// listening string unless it is empty or the no-track placeholder. The item's URI is
			// added when it has a link, giving "<listening text> <uri>". Without a current track,
			// the local playlist's current item is described. An empty result falls back to the
			// app-name message.
			String description = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				description = audioService.getNowPlayingText();
				if (description == null || description.length() == 0 || description
						.equals(getString(R.string.no_track))) {
					description = "";
				} else {
					description = getString(R.string.listening_to, description);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.hasLink()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item2.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item2 = playlist.getCurrentItem();
					description = describeTrack(item2);
				}
			}
			if (description.length() == 0) {
				description = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(intent);
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

		} else if (id == R.id.shuffle_mode_on) {
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			doDefault = true;
		} else if (id == R.id.shuffle_mode_off) {
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			doDefault = true;
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				doDefault = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				doDefault = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				doDefault = true;
			}
		} else {
			doDefault = true;
		}
		if (doDefault) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio135823_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					long maxAgeMilliseconds = 60 * 60 * 24 * 1 * 1000L;
					loadPlaylist(maxAgeMilliseconds);
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("net.mivorio.dev260045.app408352.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
			bindService(intent, playlistConnection, BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			// Install a receiver for intents
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			// Install a receiver for intents
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			// Install a receiver for intents
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.Radio135823.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app408352.Radio135823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app408352.Radio135823.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app408352.Radio135823.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app408352.Radio135823.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updateNowPlaying();

	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Radio135823_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playlistConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			// Un-register the receiver
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing titleView matters because updateNowPlaying rewrites the title only while
		// titleView is null, so the title is refreshed after a restart.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio135823_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated layout keeps the id it declares.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			// If inflation yields no view, the stub is hidden so no empty space is left.
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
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

		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 means the accent colour has not been resolved yet.
		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}
		boolean pendingTaskRunning = false;
		// Restores what onSaveInstanceState wrote. pendingTaskRunning becomes true when the info
		// dialog was open or a fetch was pending, which later forces a reload from the saved file.
		// A restored status text is shown at once.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTaskRunning = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				pendingTaskRunning = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// An AutoPlayTrack extra of -1, or a missing extra, means no track should start
			// automatically.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// There are three paths. If the manager is idle and the list is expandable, the saved file
		// is loaded. If the manager is idle and the list is not expandable, it is built from
		// resource arrays and shown. If the manager is busy, no new work starts: on a fresh create
		// expandability is recomputed, the spinner shows while expanding, and the list arrives
		// later through PlaylistManagerReceiver.
		if (!Radio135823_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio135823_track_types,
					R.array.Radio135823_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 60*60*24*1*1000 = 86,400,000 ms, one day. If a dialog was in progress it becomes
				// 0, so only the saved file is used.
				long maxAgeMilliseconds = 60 * 60 * 24 * 1 * 1000L;
				if (showingTrackInfo || pendingTaskRunning) {
					// If already showing track info or getting track info
					// always reload from the saved file
					maxAgeMilliseconds = 0L;
				}
				loadPlaylist(maxAgeMilliseconds);
			} else {
				// Built from four resource arrays. The name and the id (this class's name) are the
				// same values expandPlaylist uses, so both ways of building produce lists with
				// matching identity fields.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio135823/radio_playlist_408352_260045_135823";
				expander = expander.fromResources(this, R.array.Radio135823_track_files,
						R.array.Radio135823_track_titles,
						R.array.Radio135823_track_descriptions,
						R.array.Radio135823_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// The playlist manager is loading or expanding
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio135823_track_types,
						R.array.Radio135823_track_files);

				needRefresh = playlistExpandable;
			}
			if (Radio135823_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 asks applyToolbarColor to use the toolbar theme's default text colour.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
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
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingInfoTask != null) {
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingItem = null;
							Radio135823.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String title;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					titleView.setText(title);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistHeadingText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistHeadingLine != null) {
						artistHeadingLine.setVisibility(View.VISIBLE);
					}
					if (artistHeadingText != null) {
						artistHeadingText.setText(trackInfoArtist);
						artistHeadingText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistHeadingLine != null) {
						artistHeadingLine.setVisibility(View.GONE);
					}
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumHeadingText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumHeadingLine != null) {
						albumHeadingLine.setVisibility(View.VISIBLE);
					}
					if (albumHeadingText != null) {
						albumHeadingText.setText(trackInfoAlbum);
						albumHeadingText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumHeadingLine != null) {
						albumHeadingLine.setVisibility(View.GONE);
					}
					if (albumHeadingText != null) {
						albumHeadingText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearHeadingText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearHeadingLine != null) {
						yearHeadingLine.setVisibility(View.VISIBLE);
					}
					if (yearHeadingText != null) {
						yearHeadingText.setText(trackInfoYear);
						yearHeadingText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearHeadingLine != null) {
						yearHeadingLine.setVisibility(View.GONE);
					}
					if (yearHeadingText != null) {
						yearHeadingText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastHeadingText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastHeadingLine != null) {
						shoutcastHeadingLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastHeadingText != null) {
						shoutcastHeadingText.setText(trackInfoShoutcast);
						shoutcastHeadingText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastHeadingLine != null) {
						shoutcastHeadingLine.setVisibility(View.GONE);
					}
					if (shoutcastHeadingText != null) {
						shoutcastHeadingText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionHeadingText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionHeadingLine != null) {
						descriptionHeadingLine.setVisibility(View.VISIBLE);
					}
					if (descriptionHeadingText != null) {
						descriptionHeadingText.setText(trackInfoDescription);
						descriptionHeadingText.setVisibility(View.VISIBLE);
						// The scroll restore is posted so it runs after layout, when the content
						// height is known and scrollTo can reach the saved offset.
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionHeadingLine != null) {
						descriptionHeadingLine.setVisibility(View.GONE);
					}
					if (descriptionHeadingText != null) {
						descriptionHeadingText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Preparing the progress dialog starts the fetch. For a live stream, a URL that last
			// failed is not fetched again, and empty info is shown instead. Error codes -1 and -3
			// record the URL in lastBadHtml.
			if (pendingItem != null) {
				final AudioItem item = pendingItem;
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						StreamInfoTask2.ResultCallback listener;
						listener = new StreamInfoTask2.ResultCallback() {
							@Override
							public void onResult(TrackInfo2 info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code) {
								if (code == -1 || code == -3) {
									lastBadHtml = url;
								}
							}
						};
						StreamInfoTask2 task = new StreamInfoTask2(listener);
						pendingInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackInfo2.none());
					}
				} else {
					pendingItem = item;
					StreamInfoTask2.ResultCallback listener;
					listener = new StreamInfoTask2.ResultCallback() {
						@Override
						public void onResult(TrackInfo2 info) {
							showTrackInfo(item, info);
						}

						@Override
						public void onError(String url, int code) {
						}
					};
					// Asset items are read with AssetInfoTask from an asset path that gets the
					// playlist folder as a prefix when one is set; folder "radio" and URI "a.mp3"
					// give "radio/a.mp3". Other items are fetched by StreamInfoTask using their
					// URI.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingInfoTask = task;
						try {
							String uri = item.uri;
							String folderName = playlist != null ? playlist.folder : null;
							String path;
							if (folderName != null && !"".equals(folderName)) {
								path = folderName + "/" + uri;
							} else {
								path = uri;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							// If the asset cannot be opened, the pending state is cleared.
							// Removing the dialog and showing the URI are posted so they run after
							// this prepare call has returned.
							e.printStackTrace();
							pendingInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(Radio135823.this, item.uri, Toast.LENGTH_LONG)
												.show();
									}
								});
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// Nothing is pending, for example after a restore with no item, so the progress
				// dialog is removed on the next pass of the message loop.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission granted
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission granted
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission granted
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRingtoneType = -1;
		pendingItemId = -1;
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
		// Marks that the instance is being kept across a configuration change; onPause sets it
		// back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy() {
		// Cancels any running info fetch and drops the item and service references before the
		// activity goes away.
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int textRgb) {
		// A swatch of -1 means none, so the controls keep their background; the text colour is
		// still applied.
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textRgb);
	}

	private void applyToolbarColor(int textRgb) {
		// A text colour of -1 takes the toolbar theme's text colour when the theme attribute
		// resolves; otherwise the previous textColor stays. The tint comes from the same theme,
		// with textColor as its fallback. SRC_IN recolours each icon's shape to textColor.
		if (textRgb == -1) {
			int themeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				int defaultTextColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
				textRgb = defaultTextColor;
				textColor = textRgb;
			}
		} else {
			textColor = textRgb;
		}
		tintColor = textColor;
		int themeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			int defaultTintColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, themeId), textColor);
			tintColor = defaultTintColor;
		}
		ImageView image;
		image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		image = (ImageView) findViewById(R.id.stop);
		if (image != null) {
			image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True only when there is a service reference whose playlist isSameAs this one. Broadcast
		// handling, button state and the prev/next routing all depend on this.
		boolean b = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
		return b;
	}

	private void startRefreshSpinner() {
		// If the refresh menu item does not exist yet, the request is stored in progressWhenReady
		// for onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The configured shuffle mode; the fallbacks only apply when none is configured
		Playlist.ShuffleMode shuffleMode = null;
		// Enum.valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
		// constant. Without a stored value, the local playlist is used first, then the service,
		// then SEQUENTIAL.
		SharedPreferences preferences = getPrefs();
		String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		if (storedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by its which argument;
		// cancelling the dialog goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	private void updateControls(boolean isPlaying) {
		// Pause replaces play only when the service is playing and holds this activity's playlist.
		// In every other case play is visible and pause is hidden.
		boolean shouldPause = false;
		if (isPlaying) {
			if (isPlayingThisPlaylist()) {
				shouldPause = true;
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (shouldPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (shouldPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateNowPlaying() {
		// Does nothing unless the service holds this playlist. The title is written only when
		// titleView is null. Before progressUpdater is posted again, its callbacks are removed, so
		// at most one repost is waiting.
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.hasCurrentTrack()) {
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						if (currentTimeView != null) {
							currentTimeView.removeCallbacks(progressUpdater);
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				} else {
					setCurrentTime("0:00");
				}
				updateControls(audioService.isPlaying());
			}
		}
	}

	private boolean isNewHtml(final String newHtml) {
		// True when the URL is non-null and differs from the last URL whose fetch failed.
		boolean isNew;
		if (newHtml != null && !newHtml.equals(lastBadHtml)) {
			isNew = true;
		} else {
			isNew = false;
		}
		return isNew;
	}

	private String describeTrack(AudioItem item) {
		// With a title, the present album, artist and year follow in parentheses, separated by
		// commas, and the URI is added for linked items. Example: title "Song", artist "Band",
		// year "1999" gives "Song (Band, 1999)". Without a title, the URI is used. The result is
		// always wrapped in the listening string, even when empty.
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					description = title + " (";
					if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasArtist) {
						description += artist;
						if (hasYear) {
							description += ", " + year;
						}
					}
					else if (hasYear) {
						description += year;
					}
					description += ")";
				} else {
					description = title;
				}
				if (item.hasLink()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			} else {
				String filename = item.uri;
				if (filename != null && filename.length() > 0) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	private void setSoundWithPermission(int type, int itemIndex) {
		// Records the request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, a confirm
		// dialog explains the request first when a rationale is due; otherwise the permission is
		// requested directly. Both cases return, and the type comes back as the request code in
		// onRequestPermissionsResult. If permission is already granted, the type maps to its
		// RingtoneManager constant at once.
		pendingRingtoneType = type;
		pendingItemId = itemIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio135823.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
										break;
									default:
										pendingRingtoneType = -1;
										pendingItemId = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingItemId = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}
		switch (type) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingRingtoneType = -1;
		pendingItemId = -1;
	}

	private void requestWriteSettingsPermission(int type, int itemIndex) {
		// Stores the request, then after confirmation opens the system page that lets this package
		// change settings. The result arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
		// Declining or cancelling clears the pending state.
		pendingRingtoneType = type;
		pendingItemId = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							}
							default:
								pendingRingtoneType = -1;
								pendingItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemId = -1;
					}
				});
	}

	private void setAsRingtone(int itemIndex, int ringtoneType) {
		// Checks in order that external storage is mounted, a playlist exists, the index is valid,
		// the item is not a live stream, and telephony is present when a ringtone is requested.
		// Each failed check shows its own toast and stops. Otherwise the item, folder and type go
		// to SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	private String getSoundTypeName(int ringtoneType) {
		// Only the alarm, ringtone and notification types are accepted; any other value throws
		// IllegalArgumentException.
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private void loadPlaylist(long maxAgeMilliseconds) {
		// Asks the manager to load the saved JSON file if it is no older than the given age. The
		// answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
		Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio135823.PlaylistManager.action.LOAD", null,
				this, Radio135823_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio135823_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private void expandPlaylist() {
		// The template playlist goes through the manager's static shared slot, not the intent, and
		// the resource ids go as extras. Because the manager is told to save after expanding, it
		// then broadcasts PLAYLIST_EXPANDED, and the spinner runs until that arrives.
		Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio135823.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio135823_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio135823/radio_playlist_408352_260045_135823";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio135823_PlaylistManager.setSharedPlaylist(expander.build());
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio135823_track_files);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio135823_track_titles);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio135823_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio135823_track_types);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio135823_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	private void savePlaylist() {
		// The shared slot is filled before startService, so the manager finds the list to save
		// when it handles the intent.
		Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio135823.PlaylistManager.action.SAVE", null,
				this, Radio135823_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio135823_playlist.json");
		Radio135823_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	private void refreshList() {
		// The adapter is created the first time; after that, only its playlist is replaced. The
		// list scrolls to the saved listIndex, and the auto-play rules from the service connection
		// are applied. It returns early with pendingAutoPlay unchanged when nothing is pending.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio135823));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!pendingAutoPlay) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	private void savePlaybackState() {
		// Stores the first fully visible row (NO_POSITION becomes 0) together with the playlist's
		// state and current index. commit writes synchronously.
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void playTrack(int position) {
		// The current index is set even when playback cannot start. Playback needs an adapter item
		// at the position and a service. titleView is cleared so updateNowPlaying rewrites the
		// title. When not bound, the service is bound with the same intent and the display update
		// waits for onServiceConnected.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null && adapter.getItem(position) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setPlayWhenReady(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", position);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playlistConnection, BIND_AUTO_CREATE);
				return;
			}
			updateNowPlaying();
		}
	}

	private void setTrackTitle(String title) {
		// statusText is kept so onSaveInstanceState can restore the title after recreation.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void showToast(String message) {
		// One Toast is reused, so quick messages replace each other instead of queueing; null or
		// empty messages are skipped.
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

	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The mode is applied to both the local and the service playlist (these can be the same
		// object) and stored under PLAYLIST_MODE, the key getShuffleMode reads first.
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
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The repeat mode goes to the service, the local playlist and the REPEAT_MODE preference,
		// and the message is shown only when it is non-empty.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private boolean canWriteSettings() {
		// Before API 23, writing system settings needs no runtime grant, so the result is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Clears the pending state at once. Then, on the handler's thread, the progress dialog is
		// replaced by the info dialog, which opens scrolled to the top.
		pendingInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, TrackInfo2 info) {
		// With real info, the info text follows the title after a blank line, and the
		// stream-status field gets lines for online state, current and unique listeners, peak,
		// maximum and bitrate. Without info, only the title is set. Artist, album and year are
		// always empty, so the dialog hides them.
		String details;
		if (info != null && info != TrackInfo2.none()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getText().length() > 0 ? item.title + separator + separator + info.getText() : item.title;
			details = new StringBuilder()
					.append(getString(info.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners)).append(separator)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
					.append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			details = "";
		}
		trackInfoShoutcast = details;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Hands the new playlist to the audio service, keeping the current track if it is the same playlist
	private void setPlaylist(Playlist newPlaylist) {
		// If the service holds a different playlist object that is not an equivalent list, the
		// service is left unchanged. For an equivalent list, the service's index is kept when its
		// item matches the service's current item; otherwise the new list is searched by item and
		// then by URI. An index of -1 leaves the new list's index as it was. The service's
		// playback state is copied before handing over.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				if (!currentPlaylist.equals(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Checks each cached record against the files on disk and the current playback state on a
	 * background thread. The activity field must be set before execute. It returns whether
	 * anything changed, and onPostExecute redraws the list only if so and not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio135823 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// enhancedMode means the service holds this playlist. Then the playing item is
					// marked STREAMING, PLAYING or PAUSED, and other rows marked PLAYING or
					// STREAMING become STOPPED. Outside enhancedMode, AudioItem.empty() stands in
					// for the playing item.
					boolean enhancedMode = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playingItem = enhancedMode ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int listCount = activity.playlist.size();
					for (int i = 0; i < listCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String downloadUri = item.uri;
							boolean isSame = item.isSame(playingItem);
							if (activity.audioCacheService.hasItem(downloadUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(downloadUri);
								// A record flagged as cached whose file is missing has its flag
								// cleared. A DOWNLOADED record is flagged when its file exists and
								// reset to NONE when it does not. With caching disabled,
								// fileExists stays false, so both kinds of record are reset.
								if (cacheItem.cached) {
									// Item is set to be manually downloaded
									// Reset it if the local file has somehow been deleted
									boolean fileExists = false;
									if (cacheEnabled) {
										if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String fullPath = activity.audioCacheService.getFullPath(cacheItem.fileName);
											if (new File(fullPath).exists()) {
												fileExists = true;
											}
										}
									}
									if (!fileExists) {
										activity.audioCacheService.setItemFlag(downloadUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (cacheEnabled) {
										if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String fullPath = activity.audioCacheService.getFullPath(cacheItem.fileName);
											if (new File(fullPath).exists()) {
												fileExists = true;
											}
										}
									}
									if (fileExists) {
										activity.audioCacheService.setItemFlag(downloadUri, true);
									} else {
										activity.audioCacheService.setItemStatus(downloadUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// QUEUED downloadable, non-stream items are downloaded only when
								// auto-download is enabled.
								if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!enhancedMode || !isSame) {
										activity.audioCacheService.setItemStatus(downloadUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							if (enhancedMode && isSame) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(downloadUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(downloadUri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(downloadUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run; continue skips the rest of the
					// loop body when the cached file is still present.
					int listCount = activity.playlist.size();
					for (int i = 0; i < listCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String downloadUri = item.uri;
							if (activity.audioCacheService.hasItem(downloadUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(downloadUri);
								if (cacheItem.cached) {
									// Item is set to be manually downloaded
									// Reset it if the local file has somehow been deleted
									boolean fileExists = false;
									if (cacheEnabled) {
										if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String fullPath = activity.audioCacheService.getFullPath(cacheItem.fileName);
											if (new File(fullPath).exists()) {
												fileExists = true;
											}
										}
									}
									if (fileExists) {
										continue;
									}
									activity.audioCacheService.setItemFlag(downloadUri, false);
									changed = true;
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (cacheEnabled) {
										if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String fullPath = activity.audioCacheService.getFullPath(cacheItem.fileName);
											if (new File(fullPath).exists()) {
												fileExists = true;
											}
										}
									}
									if (fileExists) {
										activity.audioCacheService.setItemFlag(downloadUri, true);
									} else {
										activity.audioCacheService.setItemStatus(downloadUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// The result is boxed because the untyped AsyncTask passes Object to onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object o) {
			// The Boolean cast relies on doInBackground always returning a Boolean.
			Boolean changed = (Boolean) o;
			if (!isCancelled()) {
				if (changed.booleanValue()) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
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

	/*
	   Handle local broadcast actions from the service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED
			// reads the state name through valueOf. Stopped resets the bar, time, buttons and
			// blinker, and blanks the title unless it is the no-track placeholder. Preparing takes
			// the title from the service. Paused starts the blinker. The list is redrawn after any
			// state change.
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				// Ignore any broadcasts from the audio service if this isn't the active player
				return;
			}
			if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
				int playerType = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updateControls(false);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						updateControls(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updateNowPlaying();
						updateControls(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						updateControls(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				// The new position comes from SEEK_POSITION, defaulting to 0, and moves the seek
				// bar when one exists.
				if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPos = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						String time = TimeFormatter.format(seekPos);
						setCurrentTime(time);
					} else {
						int seekPos = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
						String time = TimeFormatter.format(seekPos);
						setCurrentTime(time);
					}
				} else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty or missing text shows the no-track placeholder. While the service
					// is stopped, the title is blanked instead unless it already shows the
					// placeholder.
					String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
					setTrackTitle(nowPlaying);
				} else if ("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(
						action)) {
					// Nothing to do here
				} else if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action)) {
					// Only a non-null error message replaces the title.
					String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/*
	   Wait for events from the PlaylistManager regarding
	   loading and saving the playlist
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Whether to reset the service is decided before the playlist is replaced, by
			// comparing with the old list. The user's repeat and shuffle modes carry over to the
			// loaded list, which is shown, saved again and handed to the service. Blinking resumes
			// if the service is paused on it.
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app408352.Radio135823.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean shouldResetService = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameAs(playlist)) {
						shouldResetService = true;
					}
				}
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio135823_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylist(playlist);
					refreshList();
					savePlaylist();
					if (shouldResetService) {
						audioService.setPlaylist(Radio135823.this.playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("net.mivorio.dev260045.app408352.Radio135823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The saved file could not be used, so the list is rebuilt from resources.
				expandPlaylist();
			} else if ("net.mivorio.dev260045.app408352.Radio135823.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a load, but without saving, because expandPlaylist asked the
				// manager to save after expanding. The spinner stops even when no playlist was
				// delivered.
				boolean shouldResetService = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameAs(playlist)) {
						shouldResetService = true;
					}
				}
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio135823_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylist(playlist);
					refreshList();
					if (shouldResetService) {
						audioService.setPlaylist(Radio135823.this.playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshSpinner();
			} else if ("net.mivorio.dev260045.app408352.Radio135823.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do here
			} else if ("net.mivorio.dev260045.app408352.Radio135823.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local statusText hides the field, so the title state is untouched. The
				// status name goes through valueOf; only an expansion error stops the spinner.
				String statusText = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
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
}
