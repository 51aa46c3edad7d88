/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService. The playlist is either built straight from resource arrays or
 * loaded, expanded and saved by Radio78990_PlaylistManager. The manager's results arrive as local
 * broadcasts that swap the new list into the activity and, when it matches, into the service. The
 * service reports state, position, now-playing text and errors through broadcasts and the
 * connection callback, which update the title, elapsed time, pause blink and play/pause buttons.
 * Receivers and the binding are set up in onStart and torn down in onStop, so onCreate must have
 * created the broadcast manager first.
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
 * Serves as its own button click, row click and row context-menu listener, which is why
 * refreshPlaylistView passes this three times when it creates the PlaylistAdapter.
 */
public class Radio78990 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance of the activity; isParentReachable hands it this activity together
	 * with the fixed key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle. It is saved as "StatusText" and shown again on recreation,
	 * and the Stopped and now-playing handlers compare it with the no_track string before blanking
	 * the title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set by cacheConnection on connect and cleared on disconnect; audioCacheService itself is not
	 * nulled on disconnect, so the null checks on that field do not track this flag.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop. Its radio field must be assigned before execute, because
	 * doInBackground reaches the playlist and both services only through that field.
	 */
	private CacheSyncTask syncTask;
	private View trackInfoView;
	/**
	 * Vertical offset of the track info dialog's scroll view. It is captured in
	 * onSaveInstanceState only while the dialog is showing, and restored by a posted scrollTo in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These strings fill dialog 2. They live in fields so that onPrepareDialog can refill the
	 * views each time the dialog is shown, and so that onSaveInstanceState can carry them across
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3) and read by
	 * onPrepareDialog. It is cleared when the result is shown, on cancel, on an asset read failure
	 * or in onDestroy. It is saved as "GettingTrackInfo", and a restored value makes onCreate
	 * reload the playlist with a zero maximum age.
	 */
	AudioItem pendingTrack;
	TrackInfoTask metadataTask;
	/**
	 * Compared with a live stream's source URI in isNewHtml; when they are equal, the info dialog
	 * skips the stream query and shows empty info. Being volatile, it gives a read on one thread
	 * the latest write from another.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that the manager must load or expand. It
	 * sends onCreate, onRestart and onStop down the manager path instead of building the list
	 * locally.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or view refresh with both playlist and service
	 * present starts track 0, and then clears the flag. onCreate sets it false.
	 */
	private boolean refreshPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress made before the refresh menu item existed;
	 * onCreateOptionsMenu replays it. It is saved as "StartProgressWhenActionReady".
	 */
	private boolean showRefreshProgress;
	/**
	 * Keeps the refresh item in the options menu. It is true only for an expandable playlist, and
	 * is saved as "NeedRefreshAction".
	 */
	private boolean refreshNeeded;
	/**
	 * True while dialog 2 should show track info. The dialog's OK and cancel handlers clear it.
	 * When it is restored as true, the playlist is reloaded with a zero maximum age.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheLoader pendingLoader;
	/**
	 * Looked up only when a Stopped state arrives and cleared in onStop. While it is null, the
	 * progress tick and position broadcasts update only the time text.
	 */
	private SeekBar seekBar;
	private TextView timeText;
	private TextView titleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not yet read; onCreate then fills it from AppInfo. It is passed to
	 * AppInfo.getAppName when share text falls back to the app name.
	 */
	int accentColor = -1;
	/**
	 * -1 means no sound request is pending. While a settings screen or permission dialog is open,
	 * pendingRequestCode holds the menu code (1 ringtone, 2 notification, 3 alarm) and
	 * pendingTrackIndex holds the row position. Every exit path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Defaults used until applyThemeColor finds a toolbar theme; iconColor tints the control icons
	 * and the title and time text.
	 */
	private int iconColor = 0xdfffffff;
	private int accentTint = 0xdfffffff;
	/**
	 * serviceBindRequested stops onStart and playTrack from binding again while a bind is in
	 * flight. serviceBound is set by the connection callback. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * The context menu adds each sound entry only when its flag is true, and onContextItemSelected
	 * checks the same flag again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Phase of the pause blink: the next tick shows the time text when this is true and hides it
	 * when false, then flips it.
	 */
	private boolean titleVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so its posts run on the UI
	 * thread. It is used to move track info results and failures out of onPrepareDialog and off
	 * the fetching task.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Row to start once both the playlist and the service are ready, taken from the
	 * "AutoPlayTrack" intent extra; -1 means none. Whichever of onServiceConnected and
	 * refreshPlaylistView first runs with both present consumes it.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The null checks that follow also cover a service reference that resolves to null.
			Radio78990.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			Radio78990.this.serviceBound = true;
			// Refreshes the controls right away. A service already paused on this playlist also
			// restarts the blink, because no Paused broadcast will arrive for a state that already
			// holds.
			Radio78990.this.syncPlaybackUi();
			if (Radio78990.this.audioService != null && Radio78990.this.isPlayingThisPlaylist()
					&& Radio78990.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				if (Radio78990.this.blinkHelper != null) {
					Radio78990.this.blinkHelper.start();
				}
			}
			if (Radio78990.this.playlist != null && Radio78990.this.audioService != null) {
				Playlist currentPlaylist = Radio78990.this.audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					// Adopting the service's own instance keeps its current index and playback
					// state. A non-empty service playlist that does not match is left alone, so
					// another list keeps playing.
					if (Radio78990.this.playlist.matches(currentPlaylist)) {
						Radio78990.this.playlist = currentPlaylist;
						Radio78990.this.audioService.playerType = 3;
						Radio78990.this.audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) Radio78990.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					// An empty or missing service playlist is replaced by ours, so the play
					// controls have a list to act on.
					Radio78990.this.audioService.setPlaylist(Radio78990.this.playlist);
					Radio78990.this.audioService.playerType = 3;
					Radio78990.this.audioService.setAutoPlay(false);
				}
				if (Radio78990.this.autoPlayTrack >= 0) {
					// Autoplay starts only when it would not interrupt anything. For example, with
					// the service paused on a different playlist it plays, but while playing
					// anything, or paused on this list, it does not. Either way the request is
					// used up.
					if (Radio78990.this.audioService.isStopped() || (Radio78990.this.audioService.isPaused() && !Radio78990.this.playlist.matches(Radio78990.this.audioService.getPlaylist()))) {
						Radio78990.this.playTrack(Radio78990.this.autoPlayTrack);
					}
					Radio78990.this.autoPlayTrack = -1;
					Radio78990.this.refreshPending = false;
					return;
				}
				// Reached only without an autoplay request; a pending refresh starts the first
				// row.
				if (Radio78990.this.refreshPending) {
					Radio78990.this.playTrack(0);
					Radio78990.this.refreshPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			Radio78990.this.serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			Radio78990.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Radio78990.this.cacheBound = true;
			// Points the cache service at its working file and loads this activity's cache file;
			// both names are fixed strings.
			Radio78990.this.audioCacheService.setCurrentFile("audio_cache.dat");
			Radio78990.this.audioCacheService.loadFile("Radio78990_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			Radio78990.this.cacheBound = false;
			// pendingLoader is dropped together with the binding.
			Radio78990.this.pendingLoader = null;
		}
	};
	// Toggles the elapsed time visibility while playback is paused
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Radio78990.this.timeText != null) {
				Radio78990.this.timeText.setVisibility(Radio78990.this.titleVisible ? View.VISIBLE : View.INVISIBLE);
				Radio78990.this.titleVisible = !Radio78990.this.titleVisible;
			}
		}
	});
	/**
	 * Self-rescheduling one-second tick for the elapsed time. It stops rescheduling as soon as the
	 * service is not playing, so a later Playing state must restart it through syncPlaybackUi. It
	 * posts on the seek bar when there is one and on the time text otherwise. A position of -1 is
	 * shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			String timeString;

			if (Radio78990.this.audioService != null) {
				if (Radio78990.this.seekBar == null) {
					int seekPosition = Radio78990.this.audioService.getPosition();
					if (seekPosition != -1) {
						timeString = TimeFormatter.format(seekPosition);
					} else {
						timeString = "0:00";
					}
					Radio78990.this.setElapsedTime(timeString);
					if (Radio78990.this.audioService.isPlaying()) {
						Radio78990.this.timeText.postDelayed(Radio78990.this.progressUpdater, 1000);
					}

				} else {
					int seekPosition = Radio78990.this.audioService.getPosition();

					Radio78990.this.seekBar.setProgress(seekPosition);
					if (seekPosition != -1) {
						timeString = TimeFormatter.format(seekPosition);
					} else {
						timeString = "0:00";
					}
					Radio78990.this.setElapsedTime(timeString);
					if (Radio78990.this.audioService.isPlaying()) {
						Radio78990.this.seekBar.postDelayed(Radio78990.this.progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise it checks
	 * whether the file at the service's cache path exists.
	 */
	private boolean cachedFileExists(String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.audioCacheService.getCachePath(fileName)).exists();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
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
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Lowercases the type and adds a suffix, so "Radio" becomes "radio_event".
	 */
	private static String getAnalyticsEventName() {
		String eventName = "Radio";
		return eventName.toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio78990_activity_title);
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Maps a sound type to the label used in error toasts. Only 1, 2 and 4 are accepted, and any
	 * other value throws IllegalArgumentException. Every call from setTrackAsSound in this class
	 * passes 1, 2 or 4.
	 */
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
			case 1: {
				return this.getString(R.string.ringtone);
			}
			case 2: {
				return this.getString(R.string.notification_sound);
			}
			case 4: {
				return this.getString(R.string.alarm_sound);
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
	}

	/**
	 * Checks, in order: external storage is mounted, a playlist exists, the position is valid, the
	 * item is not a live stream, and, for ringtones only, the device has phone service. The first
	 * failing check shows a long toast. Only when all pass does it start SetRingtoneService with
	 * the item, the playlist folder and the sound type.
	 */
	private void setTrackAsSound(int position, int soundType) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				final AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						final String message = this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (this.hasPhoneService() || soundType != 1) {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", soundType);
						this.startService(intent);
					} else {
						final String message = this.getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				} else {
					final String message = this.getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}

			} else {
				final String message = this.getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} else {
			final String message = this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * First step when the app cannot write system settings. It stores the request so
	 * onActivityResult can resume it after the user returns from the settings screen; negative or
	 * cancel clears it.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int position) {
		this.pendingRequestCode = ringtoneType;
		this.pendingTrackIndex = position;
		final String message = this.getString(R.string.write_settings_permission_request);

		this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// Opens the system write-settings screen for this package. Request code 50
						// is the value onActivityResult checks for.
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
						Radio78990.this.startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						Radio78990.this.pendingRequestCode = -1;
						Radio78990.this.pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Radio78990.this.pendingRequestCode = -1;
				Radio78990.this.pendingTrackIndex = -1;

			}
		});
	}

	/**
	 * The same click listener serves both buttons, so each caller tells them apart by the which
	 * argument.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClick, final DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
	}

	private void setSoundWithPermission(int ringtoneType, int position) {
		this.pendingRequestCode = ringtoneType;
		this.pendingTrackIndex = position;
		// The menu code (1, 2 or 3) doubles as the
		// permission request code, so onRequestPermissionsResult can tell which sound type was
		// asked for.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

			// When the system asks for a rationale, a dialog explains the need first; only its
			// positive button sends the permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

				final String message = this.getString(R.string.file_save_permission_request);
				this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Reuses the menu code stored at the top of setSoundWithPermission
								// as the request code, so the result can be matched to the sound
								// type.
								ActivityCompat.requestPermissions(Radio78990.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio78990.this.pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								Radio78990.this.pendingRequestCode = -1;
								Radio78990.this.pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Radio78990.this.pendingRequestCode = -1;
						Radio78990.this.pendingTrackIndex = -1;

					}
				});
			} else {
				// The request is asynchronous. The pending fields stay set here and are consumed
				// in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
			}
		} else {
			// Translates the menu code to a sound type: 1 and 2 pass through, and 3 (alarm)
			// becomes 4. Any other code does nothing.
			switch (ringtoneType) {
				case 1: {
					this.setTrackAsSound(position, 1);
					break;
				}
				case 2: {
					this.setTrackAsSound(position, 2);
					break;
				}
				case 3: {
					this.setTrackAsSound(position, 4);
					break;
				}
			}
			// Only this branch finishes synchronously, so only here can the pending request be
			// cleared right away.
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Before API 23 there is no per-app write-settings grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Request codes 1 to 3 come from setSoundWithPermission. An empty grantResults, as when the
	 * request is interrupted, counts as a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTrackAsSound(this.pendingTrackIndex, 1);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTrackAsSound(this.pendingTrackIndex, 2);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTrackAsSound(this.pendingTrackIndex, 4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

			}
		}
		// The pending request is cleared after every result, whether granted, denied or handed to
		// the superclass.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;

	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, which may be a
	 * different object, then stores its name under "PLAYLIST_MODE". The options menu passes a null
	 * message, so it changes the mode without a toast.
	 */
	private void setPlayMode(Playlist.ShuffleMode newMode, String changeMessage) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = newMode;
		}
		Playlist currentPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = newMode;
		}
		// commit writes synchronously, so the value is on disk before the method returns.
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", newMode.name());
				prefsEditor.commit();
			}
		}
		if (changeMessage != null && changeMessage.length() > 0) {
			this.showToast(changeMessage);
		}
	}

	/**
	 * Repeat mode goes to the service through setRepeatMode and straight into the local playlist.
	 * It is stored under "REPEAT_MODE" in the same preferences file as the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String changeMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(newMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = newMode;
		}
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", newMode.name());
				prefsEditor.commit();
			}
		}

		if (changeMessage != null && changeMessage.length() > 0) {
			this.showToast(changeMessage);
		}
	}

	/**
	 * Returns the local playlist's mode, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getDefaultPlayMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Also records the text in statusText for state saving. syncPlaybackUi sets the title only
	 * while titleText is null, which playTrack and onStop arrange. This method then caches the
	 * view again, so later syncs leave the title to the broadcasts.
	 */
	private void setTrackTitle(String title) {

		this.statusText = title;

		if (this.titleText == null) {
			this.titleText = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.titleText != null) {
			this.titleText.setText(title);
		}
	}

	/**
	 * Looks the view up lazily and does nothing when the layout has no time view.
	 */
	private void setElapsedTime(String elapsedTime) {
		if (this.timeText == null) {
			this.timeText = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.timeText != null) {
			this.timeText.setText(elapsedTime);
		}
	}

	private boolean hasPhoneService() {
		// The service is looked up by its string name "phone", the value of
		// Context.TELEPHONY_SERVICE.
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		// A missing TelephonyManager counts as
		// having phone service.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Reuses a single Toast, replacing its text, so quick repeated shuffle or repeat taps update
	 * one toast instead of creating a new one each time. Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * -1 means derive the color from the toolbar theme. If no theme resource is found, iconColor
	 * keeps its previous value. accentTint starts as iconColor and is replaced by the theme's tint
	 * when a theme exists. The icons are tinted with SRC_IN, which keeps their shape and replaces
	 * their color.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor == -1) {
			final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getColors(this, themeId));
				this.iconColor = themeColor;
			}
		} else {
			this.iconColor = themeColor;
		}
		this.accentTint = this.iconColor;
		final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			accentTint = ThemeUtils.getTintColor(ThemeUtils.getColors(this, theme), this.iconColor);
		}

		ImageView v = (ImageView) this.findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) this.findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeView = (TextView) this.findViewById(R.id.track_title);
		if (timeView != null) {
			timeView.setTextColor(iconColor);
		}
		timeView = (TextView) this.findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(iconColor);
		}
		v = (ImageView) this.findViewById(R.id.stop);
		if (v != null) {
			v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * True only when both the service and a local playlist exist and the service's playlist
	 * matches ours. Most UI updates and every service broadcast are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * The pause button shows only when the service is playing this playlist. For example, while
	 * another playlist plays, the play button stays visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		final boolean playing = isPlaying && this.isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playing) {
				this.playButton.setVisibility(ImageButton.GONE);
			} else {
				this.playButton.setVisibility(ImageButton.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playing) {
				this.pauseButton.setVisibility(ImageButton.VISIBLE);
			} else {
				this.pauseButton.setVisibility(ImageButton.GONE);
			}
		}
	}

	/**
	 * Before onCreateOptionsMenu has created the item, it only sets the flag that makes
	 * onCreateOptionsMenu expand the item later.
	 */
	private void showRefreshProgressAction() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.showRefreshProgress = false;
		} else {
			this.showRefreshProgress = true;
		}
	}

	private void hideRefreshProgressAction() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.showRefreshProgress = false;
	}

	/**
	 * Does nothing unless the service is on this playlist. With a current track it shows the
	 * position, using 0:00 for -1, and restarts the progress tick if playing. The buttons are
	 * updated in both cases.
	 */
	private void syncPlaybackUi() {
		if (this.audioService != null && this.isPlayingThisPlaylist()) {
			String timeString;
			if (this.audioService.hasCurrentTrack()) {
				if (this.titleText == null) {
					String title = this.audioService.getNowPlayingText();
					this.setTrackTitle(title);
				}
				int seekPosition = this.audioService.getPosition();
				if (seekPosition != -1) {
					timeString = TimeFormatter.format(seekPosition);
				} else {
					timeString = "0:00";
				}
				this.setElapsedTime(timeString);
				if (this.audioService.isPlaying() && this.timeText != null) {
					// Removing first keeps only one tick chain pending on the time view; without
					// it, each sync while playing would add another once-a-second update.
					this.timeText.removeCallbacks(this.progressUpdater);
					this.timeText.postDelayed(this.progressUpdater, 1000);
				}
			} else {
				this.setElapsedTime("0:00");
			}
			boolean playing = this.audioService.isPlaying();
			this.updatePlayPauseButtons(playing);
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis. The
	 * reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
	 * expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		final Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78990.PlaylistManager.action.LOAD", null, this, Radio78990_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78990_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager. The expander's settings
	 * travel through setLoadedPlaylist, while the array ids and file name go in the intent. The
	 * manager is told to save after expanding, and the refresh progress shows until
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78990.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio78990_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio78990/radio_playlist_408352_260045_78990";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getDefaultPlayMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();

		Radio78990_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78990_track_files);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78990_track_titles);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78990_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78990_track_types);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78990_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshProgressAction();
	}

	/**
	 * The SAVE intent carries only the file name; the playlist itself is handed over through
	 * setLoadedPlaylist, which is set just before the service is started.
	 */
	private void savePlaylistFile() {
		final Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78990.PlaylistManager.action.SAVE", null, this, Radio78990_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78990_playlist.json");
		Radio78990_PlaylistManager.setLoadedPlaylist(this.playlist);
		this.startService(intent);
	}

	// Hands a newly loaded playlist to the audio service, keeping the current track position
	private void replaceServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new list.
		if (this.audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = this.audioService.getPlaylist();
			if (oldPlaylist != null) {
				// When the service already holds our local list object, index matching is skipped
				// and only the playback state is copied across.
				if (!oldPlaylist.equals(this.playlist)) {
					// A service playlist that neither is ours nor matches the new one belongs to
					// something else, so the service is left untouched.
					if (!oldPlaylist.matches(newPlaylist)) {
						return;
					}
					// Keeps the old index when it still points at the service's current item.
					// Otherwise it searches the new list for that item, then for its source URI.
					// For example, if the old index is 3 but the service now plays the item found
					// at 5 in the new list, the new current index becomes 5. An index that stays
					// invalid is not applied.
					int index = oldPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.sourceUri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Carrying the player state over lets the new list show the same playing or paused
				// state. With no old service playlist, the new one is pushed without it.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * Creates the adapter once and later only swaps its playlist. It restores the scroll position
	 * saved by savePlaylistState, then consumes an autoplay request or a pending refresh the same
	 * way onServiceConnected does.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio78990));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		SharedPreferences viewPrefs = this.getPreferences(MODE_PRIVATE);
		if (viewPrefs != null) {
			int pos = viewPrefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(pos);
			}
		}
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist());
				// && binds tighter than ||, so this reads as stopped, or paused on a different
				// playlist, matching the explicit parentheses in onServiceConnected.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				if (!this.refreshPending) {
					// With neither an autoplay request nor a pending refresh there is nothing to
					// start, and refreshPending stays as it is.
					return;
				}
				boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
					this.playTrack(0);
				}
			}
			this.refreshPending = false;
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, together with the
	 * player state and current index, in this activity's own preferences. refreshPlaylistView
	 * reads back only "listIndex".
	 */
	private void savePlaylistState() {
		if (this.layoutManager != null) {
			int visibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (visibleIndex == RecyclerView.NO_POSITION) {
				visibleIndex = 0;
			}
			final SharedPreferences viewPrefs = this.getPreferences(MODE_PRIVATE);
			if (viewPrefs != null) {
				final SharedPreferences.Editor viewPrefsEditor = viewPrefs.edit();
				if (viewPrefsEditor != null) {
					viewPrefsEditor.putInt("listIndex", visibleIndex);
					if (this.playlist != null) {
						viewPrefsEditor.putString("playerState", this.playlist.playerState.name());
						viewPrefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					viewPrefsEditor.commit();
				}
			}
		}
	}


	/**
	 * Builds the share text from an item. For a title "Song" with artist "A", no album and year
	 * "1999", it gives "Song (A, 1999)". Web links get a space and the source URI appended.
	 * Without a title the source URI alone is used, and with neither an empty string is formatted
	 * into listening_to.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String playText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				boolean hasArtist = false;
				String artist = audioItem.artist;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				boolean hasAlbum = false;
				String album = audioItem.album;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				boolean hasYear = false;
				String year = audioItem.year;
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// Only reached with a non-empty title, so the separator is always a space here.
				if (audioItem.isWebLink()) {
					String separator = "";
					if (title.length() > 0) {
						separator = " ";
					}
					title += separator + audioItem.sourceUri;
				}
				playText = title;
			} else {
				String source = audioItem.sourceUri;
				if (source != null && source.length() > 0) {
					playText = audioItem.sourceUri;
				}
			}
		}
		return this.getString(R.string.listening_to, playText);
	}

	/**
	 * Saves the list position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaylistState();
		this.retainingConfig = false;
	}

	/**
	 * Cancels a running metadata fetch with interruption and drops the service reference; the
	 * unbind itself happens in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		this.pendingTrack = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Sets the local current index first, so the service receives the playlist already pointing at
	 * the row. The item is looked up through the adapter, and when none is found, nothing is sent.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;
				this.audioService.setAutoPlay(false);
				String playAction = this.audioService.getPlayAction();
				// The play intent targets the bound service's own class with its play action and
				// the row index.
				Intent intent = new Intent(playAction, null, this, this.audioService.getClass());
				intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", index);
				this.startService(intent);
				// Clearing the cached title view makes the next syncPlaybackUi fetch the new
				// now-playing text.
				this.titleText = null;
				if (!this.serviceBound) {
					this.serviceBindRequested = true;
					// The connection callback refreshes the
					// controls itself, so the direct sync in the else branch is only needed when
					// already bound.
					this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					this.syncPlaybackUi();
				}
			}
		}
	}

	/**
	 * Handles the control bar. Play resumes the local current index, and 0 when there is no
	 * playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					String playAction = this.audioService.getPlayAction();
					Intent intent = new Intent(playAction, null, this, this.audioService.getClass());
					int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
					this.startService(intent);

					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					String pauseAction = this.audioService.getPauseAction();
					Intent intent = new Intent(pauseAction, null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					String stopAction = this.audioService.getStopAction();
					Intent intent = new Intent(stopAction, null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.prev) {

				// While the service plays this list, previous and next go to the service.
				// Otherwise only the local index moves and the rows are redrawn, without starting
				// playback.
				if (this.isPlayingThisPlaylist()) {
					String previousAction = this.audioService.getPreviousAction();
					Intent intent = new Intent(previousAction, null, this, this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					final String message = this.getString(R.string.error_no_playlist);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {

				if (this.isPlayingThisPlaylist()) {
					String nextAction = this.audioService.getNextAction();
					Intent intent = new Intent(nextAction, null, this, this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					final String message = this.getString(R.string.error_no_playlist);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between sequential and shuffle, reading the current mode through
				// getDefaultPlayMode.
				Playlist.ShuffleMode currentShuffleMode = this.getDefaultPlayMode();
				if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					final String message = this.getString(R.string.audio_shuffle_is_on);
					this.setPlayMode(Playlist.ShuffleMode.SHUFFLE, message);
				} else {
					final String message = this.getString(R.string.audio_shuffle_is_off);
					this.setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, message);
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist it
				// treats the mode as OFF, so the first tap sets ONE_TRACK.
				Playlist.RepeatMode currentRepeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (currentRepeatMode) {
					case OFF: {
						final String message = this.getString(R.string.repeating_current_song);
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
						break;
					}
					case ONE_TRACK: {
						final String message = this.getString(R.string.repeating_all_songs);
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
						break;
					}
					case ALL_TRACKS: {
						final String message = this.getString(R.string.repeat_is_off);
						this.setRepeatMode(Playlist.RepeatMode.OFF, message);
						break;
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Return from the write-settings screen. The result code is not consulted; the grant is
		// checked again and, if given, the stored request resumes into the storage-permission
		// step.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The item id of each entry carries the row position and the group id the action, both read
	 * back in onContextItemSelected. The ringtone entry also requires phone service.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			final AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled && this.hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}

	}

	/**
	 * Dispatches on the group id set by onCreateItemContextMenu, with the item id as the row. Any
	 * handled group returns true even when its action found nothing to do.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		final int position = menuItem.getItemId();
		final boolean isUnknown = position == -1;
		if (!isUnknown) {
			switch (menuItem.getGroupId()) {
				case 1: {
					if (this.ringtoneEnabled) {
						// Already able to write settings goes straight to the storage-permission
						// step; otherwise the settings screen comes first.
						if (this.canWriteSettings()) {
							this.setSoundWithPermission(1, position);
						} else {
							this.requestWriteSettingsPermission(1, position);
						}
					}
					break;
				}
				case 2: {
					if (this.notificationEnabled) {
						if (this.canWriteSettings()) {
							this.setSoundWithPermission(2, position);
						} else {
							this.requestWriteSettingsPermission(2, position);
						}
					}
					break;
				}
				case 3: {
					if (this.alarmEnabled) {
						if (this.canWriteSettings()) {
							this.setSoundWithPermission(3, position);
						} else {
							this.requestWriteSettingsPermission(3, position);
						}
					}
					break;
				}
				case 4: {
					if (this.shareEnabled) {
						Intent intent = null;
						if (this.playlist != null) {
							AudioItem selectedItem = this.playlist.getItem(position);
							if (selectedItem != null) {
								String playText = buildNowPlayingText(selectedItem);
								if (playText.length() == 0) {
									// Falls back to the app name when the built text is empty.
									playText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", playText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							this.startActivity(intent);
						}
					}
					break;
				}
				case 6: {
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(position);
						if (selectedItem != null) {
							selectedItem.type.isLiveStream();
							// Stores the item and shows the progress dialog; onPrepareDialog(3)
							// then starts the fetch.
							this.pendingTrack = selectedItem;
							this.showDialog(3);
						}
					}
					break;
				}
				case 11: {
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(position);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							// Downloads a file-backed item, then plays it through a pending play
							// intent. That intent carries the row, playlist id, manager prefix,
							// title and a nested intent for reloading the playlist file.
							int requestId = IdGenerator.nextId();
							Playlist parentPlaylist = this.playlist;
							String contentDescription = selectedItem.title;
							String appPackage = "net.mivorio.dev260045.app408352.audio";
							Intent contentIntent = new Intent(appPackage + ".action.PLAY", null, this, AudioService.class);
							contentIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", position);
							contentIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
							if (parentPlaylist != null) {
								contentIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", parentPlaylist.id);
							}
							final String packagePrefix = Radio78990_PlaylistManager.getPackagePrefix();
							contentIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX", packagePrefix);
							if (contentDescription != null && !contentDescription.isEmpty()) {
								contentIntent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", contentDescription);
							}
							final Intent manageIntent = Radio78990_PlaylistManager.createLoadIntent(this, "Radio78990_playlist.json");
							// PendingIntents are matched by request code and intent, ignoring
							// extras, so fresh ids from IdGenerator keep one download's play
							// request from replacing another's.
							final PendingIntent loadPlaylistIntent = PendingIntent.getService(this, IdGenerator.nextId(), manageIntent, 0);
							contentIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
							PendingIntent contentPendingIntent = PendingIntent.getService(this, requestId, contentIntent, 0);

							if (contentPendingIntent != null) {
								// Calls the bound cache service directly; if it is not bound, the
								// same request is sent as a DOWNLOAD start intent with autoplay
								// on.
								if (this.audioCacheService != null) {
									this.audioCacheService.download(selectedItem.sourceUri, false, true, contentPendingIntent);
								} else {
									Intent downloadIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", selectedItem.sourceUri);
									downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
									downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", contentPendingIntent);
									this.startService(downloadIntent);
								}

								getAnalyticsEventName();
								this.getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
							break;
						}
					}
					break;
				}
				case 12: {
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(position);
						// Downloads without autoplay, directly or through a start intent with
						// AUTOPLAY false.
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.downloadFile(selectedItem.sourceUri);
							} else {
								Intent preDownloadIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								preDownloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", selectedItem.sourceUri);
								preDownloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
								this.startService(preDownloadIntent);

							}
							break;
						}
					}
					break;
				}
				case 13: {
					// Cancelling needs the bound cache service; without it nothing happens.
					if (this.playlist != null && this.audioCacheService != null) {
						AudioItem selectedItem = this.playlist.getItem(position);
						if (selectedItem != null) {
							this.audioCacheService.cancelDownload(selectedItem.sourceUri);
							break;
						}
					}
					break;
				}
				case 14:
				case 15: {
					this.playTrack(position);

					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
					break;
				}
				case 18: {
					// Restarts a track from the beginning. For the row the service is playing from
					// this list it also resets the service's position. In every case the stored
					// cache progress is set to 0 when the cache service is bound.
					if (this.audioService != null && this.playlist != null) {
						boolean handled = false;
						if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
							this.audioService.playerType = 3;
							this.audioService.setAutoPlay(false);
							this.audioService.resetPosition();
							if (this.audioCacheService != null) {
								this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
							}
							handled = true;
						} else if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
							handled = true;
						}
						if (handled) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								break;
							}
						}
					}
					break;
				}
				case 16: {
					if (this.audioService != null && this.playlist != null) {
						// Pause and stop act only on the row the service is currently playing from
						// this playlist.
						if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
							this.audioService.playerType = 3;
							this.audioService.setAutoPlay(false);
							String pauseAction = this.audioService.getPauseAction();
							Intent intent = new Intent(pauseAction, null, this, this.audioService.getClass());
							this.startService(intent);
							break;
						}
					}
					break;

				}
				case 17: {
					if (this.audioService != null && this.playlist != null) {
						if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
							this.audioService.playerType = 3;
							this.audioService.setAutoPlay(false);
							String stopAction = this.audioService.getStopAction();
							Intent intent = new Intent(stopAction, null, this, this.audioService.getClass());
							this.startService(intent);
							break;
						}
					}
					break;
				}
				case 19: {
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(position);
						if (selectedItem != null) {
							if (this.audioCacheService != null) {
								// Deletes a downloaded copy, directly or through a DELETE start
								// intent when the cache service is not bound.
								this.audioCacheService.deleteDownload(selectedItem.sourceUri);
							} else {
								Intent cacheIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", selectedItem.sourceUri);
								this.startService(cacheIntent);
							}
							break;
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(menuItem);
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Radio78990_PlaylistManager.isSaving(this)) {
			this.savePlaylistFile();
		}

		if (this.syncTask != null) {
			this.syncTask.cancel(true);
			this.syncTask = null;
		}
		if (this.serviceBound) {
			// Both flags are cleared so the next onStart binds again.
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.blinkHelper.stop();
		if (this.timeText != null) {
			// Leaves the time visible, since the blink may have stopped while it was hidden.
			this.timeText.setVisibility(View.VISIBLE);
			this.timeText.removeCallbacks(this.progressUpdater);
		}
		// Cached views are dropped so they are looked up again after restart; a null title view
		// also makes syncPlaybackUi refresh the title.
		this.titleText = null;
		this.seekBar = null;
		this.hideRefreshProgressAction();
	}

	/**
	 * Runs after onCreate has created broadcastManager, which all three registrations below need.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		if (!this.serviceBound) {
			if (!this.serviceBindRequested) {
				this.serviceBindRequested = true;
				// Binds with a START intent for the service; the connection callback finishes the
				// setup.
				Intent intent = new Intent("net.mivorio.dev260045.app408352.audio.action.START", null, this, AudioService.class);
				intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
				this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (this.audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
			}
		}
		if (this.playlistReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.Radio78990.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78990.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78990.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78990.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
			}
		}

		// Only has an effect when the service is already bound; otherwise onServiceConnected does
		// the same work.
		this.syncPlaybackUi();
	}

	/**
	 * Saves the track info dialog state and the refresh flags. The scroll offset is read from the
	 * dialog's view only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (this.pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.showRefreshProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When the activity returns from the background, the manager status decides what happens.
		// EXPANDED re-runs the expansion; SAVED reloads the file if it is at most 86,400,000 ms
		// (24 hours) old. Other statuses do nothing.
		if (this.playlistExpandable) {

			AdManager.onActivityRestart();
			final PlaylistStatus status = Radio78990_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Managed dialogs: 3 is the progress dialog shown while track info is fetched, and 2 shows the
	 * result. onPrepareDialog runs before each showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 3: {
				final ProgressDialog dialog = new ProgressDialog(this);
				final String message = this.getString(R.string.getting_track_info);
				dialog.setMessage(message);
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Removing the dialog makes the next showDialog(3) create a fresh one, so
						// onPrepareDialog starts a new fetch.
						if (Radio78990.this.metadataTask != null) {
							Radio78990.this.metadataTask.cancel(true);
							Radio78990.this.metadataTask = null;
							Radio78990.this.pendingTrack = null;
							Radio78990.this.removeDialog(3);
						}

					}
				});
				return dialog;
			}
			case 2: {
				// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
				// can reach its text and scroll views.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						Radio78990.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Radio78990.this.showingTrackInfo = false;
					}
				}).create();
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				if (this.showingTrackInfo && this.trackInfoView != null) {
					String value;

					TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						value = this.trackInfoTitle;
						// An empty title shows the track_has_no_title text instead.
						if (value == null || value.length() <= 0) {
							value = this.getString(R.string.track_has_no_title);
						}
						textView.setText(value);
					}

					// Each optional section, made of a heading, a divider and a text view, is
					// shown only when its value is non-empty, and hidden entirely otherwise.
					// Artist, album and year follow the same pattern below.
					View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the new text has been laid
							// out, when the saved offset can be reached.
							final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, Radio78990.this.trackInfoScrollY);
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
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: {
				final AudioItem item = this.pendingTrack;
				if (item != null) {
					// A live stream is queried with StreamInfoTask2 unless its URI equals
					// lastBadHtml, in which case empty info is shown right away.
					if (item.type.isLiveStream()) {
						if (this.isNewHtml(item.sourceUri)) {
							this.pendingTrack = item;
							final StreamInfoTask2.ResultCallback callback = new Radio78990TrackInfoResultCallback(this, item);
							StreamInfoTask2 task = new StreamInfoTask2(callback);
							this.metadataTask = task;
							task.execute(new String[]{item.sourceUri});
						} else {
							this.showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						this.pendingTrack = item;
						final TrackInfoListener callback = new Radio78990TrackInfoListener(this, item);
						// Assets are opened relative to the playlist folder, so folder "music" and
						// URI "a.mp3" open "music/a.mp3". An empty or null folder uses the URI as
						// it is.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							this.metadataTask = task;
							try {
								String sourceUri = item.sourceUri;
								String folder = this.playlist != null ? this.playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									sourceUri = folder + "/" + sourceUri;
								}
								final AssetFileDescriptor afd = this.getAssets().openFd(sourceUri);
								task.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException iox) {
								// When the asset cannot be opened, the fetch state is cleared and
								// empty info is shown through the handler, outside this callback.
								iox.printStackTrace();
								this.metadataTask = null;
								this.pendingTrack = null;
								if (this.handler != null) {
									this.handler.post(new ShowEmptyTrackInfoTask(this, item));
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(callback);
							this.metadataTask = task;
							task.execute(new String[]{item.sourceUri});
						}
					}
				} else {
					// Without a pending item, a failure message is posted instead.
					if (this.handler != null) {
						this.handler.post(new UnableToGetTrackInfoTask(this));
					}
				}

				break;
			}
		}
	}

	/**
	 * Clears the fetch state at once, then builds the dialog fields on the UI thread, closes the
	 * progress dialog and shows dialog 2. Without stream info, only the item's title and
	 * description are shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

		this.metadataTask = null;
		this.pendingTrack = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Radio78990.this.removeDialog(3);
					if (info != null && info != TrackInfo2.empty()) {
						final String sep = System.getProperty("line.separator");
						// The stream's current song goes after a blank line. For example, item
						// "Station" with song "Tune" becomes "Station", two line separators, then
						// "Tune".
						Radio78990.this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + sep + sep + info.getSongTitle() : item.title;
						final StringBuilder sb = new StringBuilder();
						// Stream statistics are joined one per line: online status, current and
						// unique listeners, peak, maximum and bitrate.
						sb.append(Radio78990.this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(sep);
						sb.append(Radio78990.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(sep);
						sb.append(Radio78990.this.getString(R.string.metadata_peak_listeners, info.peakListeners)).append(sep);
						sb.append(Radio78990.this.getString(R.string.metadata_max_listeners, info.maxListeners)).append(sep);
						sb.append(Radio78990.this.getString(R.string.metadata_bitrate, info.bitrate));
						Radio78990.this.trackInfoShoutcast = sb.toString();
					} else {
						Radio78990.this.trackInfoTitle = item.title;
						Radio78990.this.trackInfoShoutcast = "";
					}
					Radio78990.this.trackInfoArtist = "";
					Radio78990.this.trackInfoAlbum = "";
					Radio78990.this.trackInfoYear = "";
					Radio78990.this.trackInfoDescription = item.description;
					Radio78990.this.trackInfoScrollY = 0;
					Radio78990.this.showingTrackInfo = true;
					Radio78990.this.showDialog(2);
					Radio78990.this.isNewHtml(item.sourceUri);
				}
			});
		}

	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarThemeColor) {
		// -1 means no swatch color, and the control bar then keeps its background. The theme color
		// is applied either way.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			final LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColor(toolbarThemeColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the screen, restores dialog and refresh state, reads the autoplay row, then
		// either starts a playlist load through the manager or builds the list directly.
		super.onCreate(savedInstanceState);

		// Created before anything else because onStart, which always follows, registers the
		// receivers with it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio78990_activity_title);
		ViewStub musicViewStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (musicViewStub != null) {
			musicViewStub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout instead of
			// taking over the stub's id.
			musicViewStub.setInflatedId(View.NO_ID);
			// Inflates the radio control bar into the stub; if inflation gives no view, the stub
			// is hidden.
			if (musicViewStub.inflate() == null) {
				musicViewStub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null) {
			this.stopButton = (ImageButton)this.findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.accentColor == -1) {
			this.accentColor = AppInfo.getAccentColor(this);
		}
		boolean restoringTrackInfo;
		// A restored pendingTrack counts as track info being restored, even when the dialog itself
		// was not showing.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrack != null) {
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent checkIntent = this.getIntent();
		if (checkIntent != null) {
			this.autoPlayTrack = checkIntent.getIntExtra("AutoPlayTrack", -1);
			checkIntent.getBooleanExtra("fromNotification", false);
		}
		this.refreshPending = false;
		// When the manager is idle, onCreate decides how to get the playlist. While a load is
		// already running, its broadcast will deliver the list, so only the flags are set, and
		// only on a fresh start, since saved state already holds them.
		if (!Radio78990_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio78990_track_types, R.array.Radio78990_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				// The saved file may be up to a day old (86,400,000 ms). While track info is being
				// restored, 0 is passed instead.
				long maxCacheAgeMillisecs = 86400000L;
				if (this.showingTrackInfo || restoringTrackInfo) {
					maxCacheAgeMillisecs = 0L;
				}
				this.startPlaylistLoad(maxCacheAgeMillisecs);
			} else {
				// A non-expandable playlist is built straight from the four resource arrays and
				// shown at once, with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio78990/radio_playlist_408352_260045_78990";
				Playlist.PlaylistExpander tracks = expander.withTracks(this, R.array.Radio78990_track_files,
						R.array.Radio78990_track_titles,
						R.array.Radio78990_track_descriptions,
						R.array.Radio78990_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = this.getDefaultPlayMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = this.getClass().getName();
				this.playlist = tracks.build();

				this.refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio78990_track_types, R.array.Radio78990_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}
			if (Radio78990_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgressAction();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		this.applyThemeColor(-1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.goto_current_track: {
				final String message = this.getString(R.string.no_current_track);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				this.savePlaylistState();
				this.expandPlaylist();

				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.share: {
				// Builds share text from the service's now-playing text, skipping the no_track
				// placeholder and adding the URI of a web link. Otherwise it uses the local
				// current item, and as a last resort the app name.
				String playText = "";
				if (this.audioService != null && this.audioService.hasCurrentTrack()) {
					String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						playText = this.getString(R.string.listening_to, title);
					}
					AudioItem audioItem = this.audioService.getCurrentItem();
					if (audioItem != null && audioItem.isWebLink()) {
						if (playText.length() > 0) {
							playText += " ";
						}
						playText += audioItem.sourceUri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					playText = buildNowPlayingText(this.playlist.getCurrentItem());
				}
				if (playText.length() == 0) {
					playText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", playText);
				this.startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					String stopAction = this.audioService.getStopAction();
					Intent intent = new Intent(stopAction, null, this, this.audioService.getClass());
					this.startService(intent);
				}
				handled = true;
				break;
			}
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (this.shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.refreshNeeded) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.showRefreshProgress) {
				this.showRefreshProgressAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored; any other row starts playing.
		if (position < 0) {
			return;
		}
		this.playTrack(position);

		getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * True for any non-null value that differs from lastBadHtml; with lastBadHtml null, every
	 * non-null URI counts as new.
	 */
	private boolean isNewHtml(String value) {
		return value != null && !value.equals(this.lastBadHtml);
	}

	/**
	 * Receives the service's local broadcasts. All of them are ignored unless the service is on
	 * this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Radio78990.this.isPlayingThisPlaylist()) {
				return;
			}
			if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for an unknown state name, and for a missing one.
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					// Stopped resets the seek bar, time and buttons, ends the blink with the time
					// visible, and blanks the title unless it already shows no_track.
					case Stopped: {
						if (Radio78990.this.seekBar == null) {
							Radio78990.this.seekBar = (SeekBar)Radio78990.this.findViewById(R.id.seekbar);
						}
						if (Radio78990.this.seekBar != null) {
							Radio78990.this.seekBar.setProgress(0);
						}
						Radio78990.this.setElapsedTime("0:00");
						Radio78990.this.updatePlayPauseButtons(false);
						if (Radio78990.this.blinkHelper != null && Radio78990.this.timeText != null) {
							Radio78990.this.blinkHelper.stop();
							Radio78990.this.timeText.setVisibility(View.VISIBLE);
						}
						if (Radio78990.this.statusText != null && !Radio78990.this.statusText.equals(Radio78990.this.getString(R.string.no_track))) {
							Radio78990.this.setTrackTitle("");
						}
						break;
					}
					// Preparing shows the pause button right away and resets the time to 0:00.
					case Preparing: {
						if (Radio78990.this.audioService != null) {
							Radio78990.this.setTrackTitle(Radio78990.this.audioService.getNowPlayingText());
						}
						Radio78990.this.updatePlayPauseButtons(true);
						if (Radio78990.this.blinkHelper != null && Radio78990.this.timeText != null) {
							Radio78990.this.blinkHelper.stop();
							Radio78990.this.timeText.setVisibility(View.VISIBLE);
						}
						if (Radio78990.this.seekBar != null) {
							Radio78990.this.seekBar.setProgress(0);
						}
						Radio78990.this.setElapsedTime("0:00");
						break;
					}
					case Playing: {
						// syncPlaybackUi restarts the one-second tick, which stops on its own
						// whenever playback pauses or stops.
						Radio78990.this.syncPlaybackUi();
						Radio78990.this.updatePlayPauseButtons(true);
						if (Radio78990.this.blinkHelper != null && Radio78990.this.timeText != null) {
							Radio78990.this.blinkHelper.stop();
							Radio78990.this.timeText.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Paused: {
						Radio78990.this.updatePlayPauseButtons(false);
						if (Radio78990.this.blinkHelper != null) {
							// Paused shows the play button and starts blinking the elapsed time.
							Radio78990.this.blinkHelper.start();
						}
						break;
					}
				}

				// Rows are redrawn after every state change so per-row state indicators follow
				// playback.
				RecyclerView.Adapter adapter = Radio78990.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action)) {
				if (Radio78990.this.seekBar != null) {
					// The position defaults to 0 when the extra is missing.
					int position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
					Radio78990.this.seekBar.setProgress(position);
					String timeString = TimeFormatter.format(position);
					Radio78990.this.setElapsedTime(timeString);

				} else {
					int position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
					String timeString = TimeFormatter.format(position);
					Radio78990.this.setElapsedTime(timeString);
				}
			} else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String playText = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Text that arrives while the service is stopped blanks
				// the title instead, unless the title already shows no_track, matching the Stopped
				// handling.
				if (playText == null || playText.length() == 0) {
					playText = Radio78990.this.getString(R.string.no_track);
				} else if (Radio78990.this.audioService != null && Radio78990.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio78990.this.statusText != null && !Radio78990.this.statusText.equals(Radio78990.this.getString(R.string.no_track))) {
					playText = "";
				}
				Radio78990.this.setTrackTitle(playText);
			} else if ("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action)) {
				final String error = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
				// Errors replace the title text; a null message leaves it unchanged.
				if (error != null) {
					Radio78990.this.setTrackTitle(error);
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

	/**
	 * Receives the playlist manager's broadcasts for load, expand, save and error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app408352.Radio78990.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service should take the new list is decided before the local
				// playlist is replaced, because it compares the service's list with the old local
				// one.
				boolean replacePlaylist = false;
				if (Radio78990.this.audioService != null) {
					Playlist currentPlaylist = Radio78990.this.audioService.getPlaylist();
					if (currentPlaylist == null || currentPlaylist.matches(Radio78990.this.playlist)) {
						replacePlaylist = true;
					}
				}
				// The user's repeat and shuffle choices are carried over from the old list, since
				// the loaded one comes with its own.
				final Playlist.RepeatMode currentRepeatMode = Radio78990.this.playlist != null ? Radio78990.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode currentShuffleMode = Radio78990.this.getDefaultPlayMode();
				final Playlist newPlaylist = Radio78990_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					Radio78990.this.playlist = newPlaylist;
					Radio78990.this.playlist.repeatMode = currentRepeatMode;
					Radio78990.this.playlist.shuffleMode = currentShuffleMode;
					Radio78990.this.replaceServicePlaylist(Radio78990.this.playlist);
					Radio78990.this.refreshPlaylistView();
					Radio78990.this.savePlaylistFile();
					if (replacePlaylist) {
						// replacePlaylist is true only when audioService was non-null, so this
						// call cannot dereference null.
						Radio78990.this.audioService.setPlaylist(Radio78990.this.playlist);
						Radio78990.this.audioService.playerType = 3;
					}
					Radio78990.this.syncPlaybackUi();
					if (Radio78990.this.audioService != null && Radio78990.this.isPlayingThisPlaylist()
							&& Radio78990.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						if (Radio78990.this.blinkHelper != null) {
							Radio78990.this.blinkHelper.start();
						}
					}
				}
			} else if ("net.mivorio.dev260045.app408352.Radio78990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from the resource arrays.
				Radio78990.this.expandPlaylist();
			} else if ("net.mivorio.dev260045.app408352.Radio78990.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as for a loaded list, without saving here, because the expand request
				// already asked the manager to save.
				boolean replacePlaylist = false;
				if (Radio78990.this.audioService != null) {
					Playlist currentPlaylist = Radio78990.this.audioService.getPlaylist();
					if (currentPlaylist == null || currentPlaylist.matches(Radio78990.this.playlist)) {
						replacePlaylist = true;
					}
				}
				final Playlist.RepeatMode currentRepeatMode = Radio78990.this.playlist != null ? Radio78990.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode currentShuffleMode = Radio78990.this.getDefaultPlayMode();
				final Playlist newPlaylist = Radio78990_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					Radio78990.this.playlist = newPlaylist;
					Radio78990.this.playlist.repeatMode = currentRepeatMode;
					Radio78990.this.playlist.shuffleMode = currentShuffleMode;
					Radio78990.this.replaceServicePlaylist(Radio78990.this.playlist);
					Radio78990.this.refreshPlaylistView();
					if (replacePlaylist) {
						Radio78990.this.audioService.setPlaylist(Radio78990.this.playlist);
						Radio78990.this.audioService.playerType = 3;
					}
				}
				// Progress is hidden even when no expanded list was delivered.
				Radio78990.this.hideRefreshProgressAction();
			} else if ("net.mivorio.dev260045.app408352.Radio78990.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.mivorio.dev260045.app408352.Radio78990.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status name must match a PlaylistStatus constant, or valueOf throws.
					// Only an expansion error changes the UI, by hiding the progress.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING: {
							Radio78990.this.hideRefreshProgressAction();
							break;
						}
						case ERROR_LOADING:
						case ERROR_SAVING: {
							break;
						}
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

	// Brings the cache states of the playlist items in line with the cached files and the player
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		/**
		 * Must be set before execute; doInBackground reads the activity's fields through it on a
		 * background thread.
		 */
		Radio78990 radio;

		@Override
		protected final Boolean doInBackground(Object... params) {
			final Playlist playlist = radio.playlist;
			boolean refresh = false;
			if (playlist != null && radio.audioCacheService != null) {
				final boolean cachingEnabled = CacheSettings.isCacheEnabled();
				final boolean preDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (radio.audioService != null) {
					boolean isCurrentPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
					// For another service playlist, the items are compared with AudioItem.empty()
					// instead of the service's current item.
					AudioItem currentlyPlayingItem = isCurrentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
					final int numItems = radio.playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						final AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String sourceUri = item.sourceUri;
							final boolean isSelected = item.isSameAs(currentlyPlayingItem);
							if (radio.audioCacheService.isDownloaded(sourceUri)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(sourceUri);
								if (cacheItem.cached) {
									// A cached flag is cleared when caching is off or the file is
									// gone. For example, cached=true with the file deleted calls
									// setItemFlag(uri, false) and asks for a redraw.
									if (!(cachingEnabled && radio.cachedFileExists(cacheItem.fileName))) {
										radio.audioCacheService.setItemFlag(sourceUri, false);
										refresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download with its file present is flagged as
									// cached; without the file, its state is reset to NONE.
									if (cachingEnabled && radio.cachedFileExists(cacheItem.fileName)) {
										radio.audioCacheService.setItemFlag(sourceUri, true);
									} else {
										radio.audioCacheService.setItemStatus(sourceUri, CacheItem.CacheState.NONE);
									}
									refresh = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// With automatic download on, queued file-backed items are
								// requested again.
								if (preDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										radio.audioCacheService.downloadFile(item.sourceUri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isSelected)) {
									radio.audioCacheService.setItemStatus(sourceUri, CacheItem.CacheState.STOPPED);
									refresh = true;
								}
							}
							if (isCurrentPlaylist && isSelected) {
								CacheItem.CacheState state;
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									// When the player is neither playing nor paused, the selected
									// item's state is left as it is.
									if (!radio.audioService.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								radio.audioCacheService.setItemStatus(sourceUri, state);
								refresh = true;
							}
						}
					}
				} else {
					// Without the audio service, only the cached-file reconciliation runs, and
					// playback states are left untouched.
					int numItems = radio.playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						final AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							final String sourceUri = item.sourceUri;
							if (radio.audioCacheService.isDownloaded(sourceUri)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(sourceUri);
								if (cacheItem.cached) {
									if (cachingEnabled && radio.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									radio.audioCacheService.setItemFlag(sourceUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && radio.cachedFileExists(cacheItem.fileName)) {
										radio.audioCacheService.setItemFlag(sourceUri, true);
									} else {
										radio.audioCacheService.setItemStatus(sourceUri, CacheItem.CacheState.NONE);
									}
								}
								refresh = true;
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				final AudioCacheService audioCacheService = radio.audioCacheService;
			}
			return refresh;
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// Rows are redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && result) {
				if (radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
