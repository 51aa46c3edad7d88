/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * turns taps on the controls and rows into start intents for a bound AudioService. Playback state
 * comes back as local broadcasts, which AudioServiceReceiver turns into button, title and time
 * updates. PlaylistManagerReceiver swaps in playlists that Radio78969_PlaylistManager loads,
 * expands or saves in the background. onStart binds the service and registers the receivers, and
 * onStop saves the playlist, unbinds and unregisters them. Context menu choices set sounds after
 * permission checks, share track text, show a track info dialog and drive the download cache.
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
 * Serves as its own click listener for the play, pause and stop buttons, and as the playlist
 * adapter's item-click and context-menu listener; updateAdapter hands this instance to the adapter
 * for those roles.
 */
public class Radio78969 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * -1 means the id has not been looked up yet; onCreate fills it from AppInfo.getId, and share
	 * text falls back to the app label for this id.
	 */
	int appIdValue = -1;	// app ID number

	private static boolean enabled = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static ParentChecker themeChecker = new ParentChecker();

	/**
	 * Created once by showToast and then reused, so quick mode changes replace the text of one
	 * toast instead of queueing a toast per tap.
	 */
	private Toast toast = null;

	/**
	 * Starting values only; applyToolbarTheme overwrites both, and iconColor then tints the play,
	 * pause and stop icons and the title and time text.
	 */
	private int iconColor = 0xdfffffff;
	private int toolbarColor = 0xdfffffff;
	private int toolbarSwatchColor;

	/**
	 * serviceBinding is raised before bindService so that onStart does not bind a second time
	 * while a connection is still pending; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheLoader cacheBinding;
	/**
	 * Saved and restored under the key LastBad7Html; isNewHtml compares a URL against it to decide
	 * whether a live stream's info is fetched again.
	 */
	volatile String lastBad7Html;

	private SeekBar seekBar;
	private ImageButton stopButton;

	private CacheSyncTask cacheSyncTask;
	/**
	 * Replaced in each onStart with the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * These flags gate which entries onCreateItemContextMenu adds and which ones
	 * onContextItemSelected acts on; with these starting values only track info and share are
	 * offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * Flipped by the blink runnable on every tick, so it holds the visibility the time view will
	 * get next.
	 */
	private boolean blinkVisible = false;
	/**
	 * Bound to the looper of the thread that constructs the activity; track info results are
	 * posted through it so the dialog calls run on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Together with permissionRequestCode, remembers which playlist row a set-as request is
	 * waiting on while a permission dialog or the settings screen is open; -1 in either means
	 * nothing is pending.
	 */
	private int pendingItemIndex = -1;

	/**
	 * Display rotation captured in onCreate; stays -1 when no display is returned.
	 */
	private int rotation = -1;

	private int permissionRequestCode = -1;

	private MenuItem refreshItem;
	/**
	 * refreshInProgress records a request to show refresh progress that arrived before the refresh
	 * menu item existed; onCreateOptionsMenu replays it. needRefresh decides whether the refresh
	 * item stays in the menu at all.
	 */
	private boolean refreshInProgress;
	private boolean needRefresh;

	/**
	 * May be replaced as a whole by PlaylistManagerReceiver, or by the service's instance in
	 * onServiceConnected; isPlaybackActive compares it against the service's list.
	 */
	private Playlist playlist;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * True when the track resource arrays must be expanded by the playlist manager instead of
	 * being built here; kept across recreation in the instance state.
	 */
	private boolean playlistExpandable;

	/**
	 * Row to start once the service is known, taken from the AutoPlayTrack intent extra; -1 means
	 * none. pendingAutoPlay asks for row 0 instead, and both are cleared once handled.
	 */
	private int autoPlayTrack = -1;
	private boolean pendingAutoPlay;

	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private BlinkTimer blinkTimer;
	private TextView timeView;

	/**
	 * Last text given to setTrackTitle. It survives recreation under StatusText, and the Stopped
	 * state uses it to tell whether a real title is showing.
	 */
	private String statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private LocalBroadcastManager localBroadcast;

	public Radio78969() {
		super();

		// Each tick applies blinkVisible and then flips it, so the current time alternates between
		// shown and hidden; because blinkVisible starts false, the first tick hides the time.
		// Callers that stop the timer set the view back to VISIBLE themselves.
		blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (timeView != null) {
					timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
	}

	/**
	 * Connects the activity to AudioService; it runs after bindService from onStart or playTrack,
	 * and reconciles the two playlists before any deferred autoplay.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			// get() may yield null, so every later use of audioService below is guarded.
			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;

			// The UI is refreshed first so the buttons and time match the service; a paused
			// service then starts the blink of the time view.
			refreshPlaybackUi();
			if (audioService != null && isPlaybackActive()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			// If the service has no list or an empty one, it adopts this activity's list. If it
			// holds a list that isSameAs this one, that list becomes the shared instance, so the
			// activity, the adapter and the service see one current index and state. A different
			// non-empty service list is left in place, which keeps isPlaybackActive false.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(serviceList)) {
					playlist = serviceList;
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}

				// Handles the autoplay request that updateAdapter could not run before the service
				// was connected. For example, autoPlayTrack 2 with a stopped service plays row 2;
				// if the service is already playing this list nothing starts, but the request is
				// still dropped.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheBound = true;

			// The current file is named before the cache list is loaded, on every connect.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadFile("Radio78969_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// cacheService itself is kept, so code that checks it for null goes on using the old
			// reference.
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Polls the service once a second while it plays. Each run reposts itself only while isPlaying
	 * is true, so pausing or stopping ends the loop, and a position of -1 shows 0:00. The loop is
	 * posted on whichever of seekBar or timeView is present, which is why onStop removes it from
	 * both.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int p = audioService.getPosition();
					if (p != -1) {
						seekBar.setProgress(p);
						String s = TimeFormatter.format(p);
						setCurrentTime(s);
					} else {
						seekBar.setProgress(p);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int p = audioService.getPosition();
					String s = (p != -1) ? TimeFormatter.format(p) : "0:00";
					setCurrentTime(s);
					if (audioService.isPlaying()) {
						timeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text from the title, followed by the non-empty fields among album, artist and
	 * year in parentheses, joined by commas, then the URL for link items; with no title only the
	 * URL is used. For title Jazz, an empty album, artist Ann and year 1999, the inner text is
	 * "Jazz (Ann, 1999)". A null item gives the listening_to string with an empty argument.
	 */
	private String getListeningText(AudioItem item) {
		String s1, s2, s3;
		boolean b1, b2, b3;
		String listening = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				s1 = item.album;
				b1 = s1 != null && s1.length() > 0;

				s2 = item.artist;
				b2 = s2 != null && s2.length() > 0;

				s3 = item.year;
				b3 = s3 != null && s3.length() > 0;

				if (b1 || b2 || b3) {
					title = title + " (";
					if (b1) {
						title = title + s1;
						if (b2) {
							title = title + ", " + s2;
						}
						if (b3) {
							title = title + ", " + s3;
						}
					} else if (b2) {
						title = title + s2;
						if (b3) {
							title = title + ", " + s3;
						}
					} else if (b3) {
						title = title + s3;
					}
					title = title + ")";
				}

				// Link items get their URL after a space, so the shared text also carries the
				// address.
				if (item.isLink()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.url;
				}

				listening = title;
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					listening = item.url;
				}
			}
		}

		return getString(R.string.listening_to, listening);
	}

	/**
	 * Records the request first so the permission callbacks can finish it. Without storage
	 * permission it either shows a rationale dialog whose OK asks for the permission, or asks at
	 * once; both use setAs as the request code, which onRequestPermissionsResult maps back to a
	 * sound type. When the permission is already held it runs setAs directly and clears the
	 * pending pair.
	 */
	private void setAsWithPermission(int setAs, int itemIndex) {
		permissionRequestCode = setAs;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio78969.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel, or any button other than OK, drops the pending request
								// so a later grant does nothing.
								permissionRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, setAs);
			}
		} else {
			// request codes 1..3 map to ringtone types 1, 2 and 4
			switch (setAs) {
				case 1:
					setAs(itemIndex, 1);
					break;

				case 2:
					setAs(itemIndex, 2);
					break;

				case 3:
					setAs(itemIndex, 4);
					break;
			}

			permissionRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * maxAge is in milliseconds and goes to the manager as an extra. onCreate passes one day (1000
	 * * 60 * 60 * 24 = 86,400,000), or 0 when a track info dialog is open or a lookup was in
	 * progress; onRestart passes one day when the status is SAVED. The result arrives as a
	 * PlaylistManager broadcast.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78969.PlaylistManager.action.LOAD",
				null, this, Radio78969_PlaylistManager.class);

		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78969_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button value; dismissing with
	 * back or an outside touch reaches cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Finishes a track info lookup. infoTask and pendingItem are cleared at once, so
	 * onSaveInstanceState stops recording a lookup in progress. The dialog work is posted through
	 * handler, so it runs on the handler's thread whichever thread delivered the result;
	 * onPrepareDialog also calls this directly with empty info.
	 */
	void showTrackInfo(AudioItem item, TrackInfo2 result) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			final AudioItem item1 = item;
			final TrackInfo2 result1 = result;
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog discards the progress dialog, so the next showDialog for it
					// builds a fresh one and onPrepareDialog starts a new lookup.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// The empty TrackInfo2 is compared by identity; for it, or for null, only the
					// item title is shown and the listener section stays empty.
					if (result1 != null && result1 != TrackInfo2.empty()) {
						String br = System.getProperty("line.separator");
						trackInfoTitle = result1.getInfo().length() > 0
								? item1.title + br + br + result1.getInfo() : item1.title;

						// Each metric goes on its own line, joined by the platform line separator,
						// and the whole block fills the listener section of the dialog.
						trackInfoShoutcast =
								getString(result1.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
										getString(R.string.metadata_current_listeners, result1.currentListeners, result1.uniqueListeners) + br +
										getString(R.string.metadata_peak_listeners, result1.peakListeners) + br +
										getString(R.string.metadata_max_listeners, result1.maxListeners) + br +
										getString(R.string.metadata_bitrate, result1.bitrate);
					} else {
						trackInfoTitle = item1.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are emptied so onPrepareDialog hides those rows, and
					// the scroll is reset to the top for the new content.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item1.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);

					isNewHtml(item1.url);
				}
			});
		}
	}

	/**
	 * True only for a non-null URL that differs from lastBad7Html; a null URL counts as not new,
	 * so onPrepareDialog shows empty info for it without a fetch.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBad7Html);
	}

	/**
	 * Applies the mode to this activity's list and to the service's list, which may be the same
	 * object. It saves the mode under PLAYLIST_MODE so that getPlaylistMode and later playlists
	 * use it. A toast appears only when a message is given; menu choices pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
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

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The service gets the mode through its setter and the local list through its field, and the
	 * choice is saved under REPEAT_MODE; as with shuffle, only a non-empty message is toasted.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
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

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Shows exactly one of play and pause. Pause shows only when the caller reports playing and
	 * isPlaybackActive holds, so a service playing another list leaves play visible. Both buttons
	 * are found once and cached.
	 */
	private void updatePlayButtons(boolean whilePlaying) {
		boolean play = whilePlaying && isPlaybackActive();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (play) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (play) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands this list to the service and asks it to play the list's current row; with
			// no playlist, row 0 is sent.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int n = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", n);
					intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this list it moves to the previous track itself;
				// otherwise only the local cursor moves, and the adapter redraws so the
				// highlighted row follows. Next works the same way.
				if (isPlaybackActive()) {
					Intent intent = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						return;
					}
				}
			} else if (id == R.id.next) {
				if (isPlaybackActive()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						return;
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle reads the saved mode through getPlaylistMode, so it flips the mode
				// that was last stored and not just the local field.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or a null
				// mode counts as OFF, so the first tap turns on single-track repeat.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				if (playlist != null && playlist.repeatMode != null) {
					repeatMode = playlist.repeatMode;
				}
				switch (repeatMode) {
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
	 * The time view is found once and cached; if there is no such view, the text is dropped.
	 */
	private void setCurrentTime(String s) {
		if (timeView == null) {
			timeView = (TextView)findViewById(R.id.time_current);
		}

		if (timeView != null) {
			timeView.setText(s);
		}
	}

	/**
	 * Moves the local cursor first, so the service receives the list already pointing at n.
	 * Nothing more happens when the adapter has no item at n or the service is not connected.
	 * titleView is cleared so that refreshPlaybackUi fetches the now-playing text again, since it
	 * sets the title only when titleView is null. When not bound, the play intent also binds, and
	 * onServiceConnected refreshes the UI.
	 */
	private void playTrack(int n) {
		if (playlist != null) {
			playlist.setCurrentIndex(n);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item1 = adapter != null ? (AudioItem)adapter.getItem(n) : null;
		if (item1 != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", n);
				startService(intent);

				titleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * On the first call it creates the adapter, with this activity as its listeners; after that it
	 * only swaps in the current playlist. It then scrolls to the row saved by savePreferences
	 * under listIndex (0 when absent) and runs any deferred autoplay.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio78969));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				// Autoplay only starts when the service is stopped, or is paused on another
				// playlist. A track already playing from this list is not restarted. The request
				// is dropped either way, because both flags are cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingAutoPlay = false;
				return;
			}

			if (pendingAutoPlay) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * statusText is updated even when the title view is missing, so the text is still saved across
	 * recreation.
	 */
	private void setTrackTitle(String s) {
		statusText = s;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(s);
		}
	}

	private TextView titleView;

	/**
	 * A named preference file that holds the shuffle and repeat modes; list position and player
	 * state go to the activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A saved mode wins, then the playlist's mode, then the service's, then SEQUENTIAL.
	 * Enum.valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
	 * constant, and a null mode on the playlist is returned as it is.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row under listIndex, plus the playlist's player state and
	 * current row when there is a playlist, in the activity's private preferences. Nothing is
	 * written when there is no layout manager. It runs on each pause and before a refresh.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int composite = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, and
			// this is stored as 0. updateAdapter scrolls back to this index.
			if (composite == RecyclerView.NO_POSITION) {
				composite = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", composite);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Lowercasing gives "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * A swatch of -1 means none: the icon color then comes from the toolbar theme's text color, or
	 * stays as it was when the theme attribute does not resolve; any other value is used directly.
	 * toolbarColor starts equal to iconColor and becomes the theme's tint of it when the theme
	 * resolves, and iconColor then tints the controls.
	 */
	private void applyToolbarTheme(int toolbarSwatchColor) {
		if (toolbarSwatchColor == -1) {
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			iconColor = toolbarSwatchColor;
		}
		toolbarColor = iconColor;

		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			toolbarColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), iconColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(iconColor);
		}

		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(iconColor);
		}

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * showDialog with 3 starts a lookup through onPrepareDialog, and showTrackInfo then opens
	 * dialog 2 with the results.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int DIALOG_SHOW_TRACK_INFO = 2;

	/**
	 * Dialog content lives in these fields instead of the dialog, so onSaveInstanceState can store
	 * it, onCreate can restore it, and onPrepareDialog fills the view from them each time the
	 * dialog is shown.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	private View trackInfoView;

	/**
	 * True only when the service holds a list that isSameAs this activity's list. Otherwise the
	 * receivers, the UI refresh and the buttons ignore the service, so playback of another list
	 * does not drive these controls.
	 */
	private boolean isPlaybackActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Settings.System.canWrite exists from API 23 on; earlier versions need no runtime grant for
	 * writing settings, so they report true.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE rules it
	 * out, and setAs then refuses ringtone type 1.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for ringtone type 1, that the device has phone service; the
	 * first failing check shows a toast. Otherwise SetRingtoneService gets the item, the
	 * playlist's audio folder and the type, which must be 1, 2 or 4.
	 */
	private void setAs(int n, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(n) ? playlist.getItem(n) : null;
				if (audioItem != null) {
					if (audioItem.stream.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSetAsName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
						intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					int nError = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, nError, Toast.LENGTH_LONG).show();
				}
			} else {
				int nError = R.string.error_no_playlist;
				Toast.makeText(this, nError, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Any type other than 1, 2 or 4 throws IllegalArgumentException, so request code 3 must be
	 * turned into 4 before it reaches here.
	 */
	private String getSetAsName(int type) {
		int stringId = 0;
		switch (type) {
			case 1:
				stringId = R.string.ringtone;
				break;

			case 2:
				stringId = R.string.notification_sound;
				break;

			case 4:
				stringId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(stringId);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio78969_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * 50 is the request code of the write-settings screen that requestWriteSettings opens. If
	 * writing is now allowed and a request is pending, the flow continues into the storage
	 * permission step; otherwise the pending request is dropped. Other codes go only to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingItemIndex != -1) {
					setAsWithPermission(permissionRequestCode, pendingItemIndex);
				}
			} else {
				permissionRequestCode = -1;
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio78969_activity_title);

		// The controls layout is inflated into the stub. NO_ID keeps the id from the inflated
		// layout instead of replacing it, and if inflation yields nothing, the stub is hidden.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View controls = viewStub.inflate();
			if (controls == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}

		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The adapter is attached later by updateAdapter, once a playlist exists.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appIdValue == -1) {
			appIdValue = AppInfo.getId(this);
		}

		boolean trackInfoPending;
		// Restores the track info fields and refresh flags. A saved pendingItem means a lookup was
		// running, so it counts like an open dialog, and the playlist load below then passes max
		// age 0.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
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

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// When the manager is idle, an expandable list goes to the manager, which answers with a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; any other list is built here from the
		// resource arrays and shown at once. While the manager is busy, only the refresh flags are
		// set (on a fresh start), and progress is shown if it is expanding.
		if (!Radio78969_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio78969_track_types,
					R.array.Radio78969_track_files);
			if (playlistExpandable) {
				needRefresh = true;

				startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 1000 * 60 * 60 * 24 : 0);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio78969/radio_playlist_408352_260045_78969";
				Playlist.PlaylistExpander tracks = expander.withTracks(this, R.array.Radio78969_track_files,
						R.array.Radio78969_track_titles,
						R.array.Radio78969_track_descriptions,
						R.array.Radio78969_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// The shuffle mode comes from preferences through getPlaylistMode, repeat starts
				// OFF, and the class name becomes the playlist id.
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.playlistId = getClass().getName();
				playlist = tracks.build();

				updateAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio78969_track_types,
						R.array.Radio78969_track_files);
				needRefresh = playlistExpandable;
			}

			if (Radio78969_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout placeholder = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, placeholder);

		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Theme colors are used until onToolbarSwatchReady supplies a swatch.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position. OK and cancel both clear
			// showingTrackInfo, so the dialog is not shown again after recreation.
			case DIALOG_SHOW_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int button) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling aborts the running task and removes the dialog, so the next request
				// builds a new one and starts a new lookup; with no task running, the cancel does
				// nothing more.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Each entry uses the row index as its item id and the action as its group: 6 track info, 1
	 * ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected reads both
	 * back, and an invalid index leaves the menu empty.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int n) {
		if (playlist != null && playlist.isValidIndex(n)) {
			final AudioItem item = playlist.getItem(n);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, n, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, n, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, n, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When shareVisible is set, share is pinned to the action bar with its icon; otherwise it
		// is removed.
		if (shareVisible) {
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

		// The refresh item is kept only when needRefresh is set; any progress requested before the
		// menu existed is replayed now that the item is known.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout placeholder = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, placeholder);
	}

	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// processed false passes the item on to super. The shuffle cases apply the mode and still
		// pass it on, and the method returns false only when super also declines.
		boolean processed = true;

		String send = "";

		// Respond to option menu selections
		switch (item.getItemId()) {
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				processed = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					processed = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					processed = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					processed = false;
				}
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				processed = false;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.share:
				// The text comes from the service when it has a track, from the playlist's current
				// row otherwise, and falls back to the app label. For example, with service
				// now-playing text "Morning Show" and a link item, the text is listening_to filled
				// with "Morning Show", then a space and the item URL.
				String track = "";
				if (audioService != null && audioService.hasTrack()) {
					track = audioService.getNowPlayingText();
					if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
						send = getString(R.string.listening_to, track);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isLink()) {
						if (send.length() > 0) {
							send = send + " ";
						}
						send = send + currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					send = getListeningText(currentItem);
				}

				if (send.length() == 0) {
					send = getString(R.string.listening_to, AppInfo.getLabel(this, appIdValue));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, send);
				startActivity(intent);
				break;

			case R.id.refresh:
				// The list position is saved before expanding, so updateAdapter can scroll back to
				// it once the expanded list arrives.
				savePreferences();
				startExpand();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent1 = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent1);
				}
				break;

			default:
				processed = false;
				break;
		}

		if (!processed) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The list position is saved on every pause.
		savePreferences();

		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog. For dialog 2 it fills the five rows, and it hides a row's heading,
	 * divider and text together when its value is empty. For dialog 3 it starts the lookup for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							String trackTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0)
									? trackInfoTitle : getString(R.string.track_has_no_title);
							textView.setText(trackTitle);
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
						} else {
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
						} else {
							if (heading != null) heading.setVisibility(View.GONE);
							if (line != null) line.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}

						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (heading != null) heading.setVisibility(View.VISIBLE);
							if (line != null) line.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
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
						} else {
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

								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The scroll is posted so it runs after the dialog lays out; a
									// scrollTo before layout would have no content to move
									// through.
									scrollView.post(new Runnable() {
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (heading != null) heading.setVisibility(View.GONE);
							if (line != null) line.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				// The local copy keeps the item for the callbacks and the error path, even after
				// the field is cleared.
				final AudioItem pendingItem = this.pendingItem;
				if (pendingItem != null) {
					// Live streams with a URL other than lastBad7Html are queried by
					// StreamInfoTask2, and a matching URL shows empty info at once. Non-live
					// assets are read by AssetInfoTask from a descriptor for audioFolder/url, for
					// example "radio/a.mp3", or the bare url when the folder is empty or null.
					// Other non-live items use StreamInfoTask.
					if (pendingItem.stream.isLive()) {
						if (isNewHtml(pendingItem.url)) {
							this.pendingItem = pendingItem;

							StreamInfoTask2.ResultCallback callback = new Radio78969StreamInfoCallback(this, pendingItem);

							StreamInfoTask2 liveTask = new StreamInfoTask2(callback);
							infoTask = liveTask;
							liveTask.execute(new String[]{pendingItem.url});
						} else {
							showTrackInfo(pendingItem, TrackInfo2.empty());
						}
					} else {
						this.pendingItem = pendingItem;

						TrackInfoListener callback = new Radio78969TagInfoListener(this, pendingItem);

						if (pendingItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							infoTask = assetTask;
							try {
								String filename = pendingItem.url;
								String prefix = playlist != null ? playlist.audioFolder : null;
								String path = null;
								if (prefix != null && !"".equals(prefix)) {
									path = prefix + "/" + filename;
								} else {
									path = filename;
								}
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();

								infoTask = null;
								this.pendingItem = null;
								if (handler != null) {
									handler.post(new Radio78969BlankTrackInfoRunnable(this, pendingItem));
								}
							}
						} else {
							StreamInfoTask metadataTask = new StreamInfoTask(callback);
							infoTask = metadataTask;
							metadataTask.execute(new String[]{pendingItem.url});
						}
					}
				} else {
					// With no item to look up, the error runnable is posted instead of starting a
					// task.
					if (handler != null) {
						handler.post(new Radio78969TrackInfoErrorRunnable(this));
					}
				}
				break;
		}
	}

	@Override
	public void onItemClick(int n) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (n < 0) {
			return;
		}

		playTrack(n);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Codes 1, 2 and 3 finish a set-as request as types 1, 2 and 4 when the first result is a
		// grant; a denial or an empty result array sets nothing. The pending pair is cleared
		// afterwards for every code, including codes passed to super.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAs(pendingItemIndex, 1);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAs(pendingItemIndex, 2);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAs(pendingItemIndex, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only manager-backed lists are synced again: status EXPANDED starts a new expansion,
		// SAVED reloads the file with a one-day max age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Radio78969_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				startExpand();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(1000 * 60 * 60 * 24);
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
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// pendingItem is saved only while a lookup runs, so onCreate can tell a running lookup
		// from an open dialog.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view at save time, since trackInfoScrollY
		// otherwise holds only the value that was last restored or reset.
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

		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);

		outState.putBoolean("NeedRefreshAction", needRefresh);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding is skipped while bound or while a bind is pending; the START action and player
		// type 3 go with the bind intent.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("net.mivorio.dev260045.app408352.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop nulls the fields
		// after unregistering, so each onStart registers each receiver once.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcast.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.Radio78969.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app408352.Radio78969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app408352.Radio78969.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app408352.Radio78969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app408352.Radio78969.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, filter);
			}
		}

		// Uses whatever service reference remains from an earlier connection; if there is none it
		// returns at once, and onServiceConnected refreshes instead.
		refreshPlaybackUi();
	}

	private void refreshPlaybackUi() {
		// Leaves the UI alone unless the service is playing this activity's list.
		if (audioService == null || !isPlaybackActive()) {
			return;
		}

		if (audioService.hasTrack()) {
			// The title is fetched only when titleView is null, which is the case after playTrack
			// or onStop cleared it; otherwise NOW_PLAYING_TEXT_CHANGED broadcasts keep it current.
			if (titleView == null) {
				String s = audioService.getNowPlayingText();
				setTrackTitle(s);
			}

			int p = audioService.getPosition();
			String s = (p != -1) ? TimeFormatter.format(p) : "0:00";
			setCurrentTime(s);
			if (audioService.isPlaying()) {
				if (timeView != null) {
					// Any pending run is removed before posting, so repeated refreshes never start
					// a second progress loop.
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000);
				}
			}
		} else {
			setCurrentTime("0:00");
		}

		updatePlayButtons(audioService.isPlaying());
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio78969_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		//disconnect from the service
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The blink is stopped and the time made visible, so the time is not left hidden when the
		// screen returns.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (timeView != null) {
			timeView.setVisibility(View.VISIBLE);
			timeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// The cached views are dropped so they are looked up again when next needed.
		titleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * The list reaches the manager through setCurrentPlaylist, not through the intent, so it is
	 * set before the SAVE intent is sent; the file name matches the one used for loading.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78969.PlaylistManager.action.SAVE",
				null, this, Radio78969_PlaylistManager.class);

		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78969_playlist.json");

		Radio78969_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * When the menu item does not exist yet, the request is remembered in refreshInProgress and
	 * replayed by onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Registers a playlist built with the current shuffle mode, repeat OFF and this class name as
	 * its id. It then sends the manager the four resource array ids and the file name, with
	 * SAVE_AFTER_EXPANDING set. The answer comes back as a PLAYLIST_EXPANDED or ERROR broadcast,
	 * and refresh progress shows until then.
	 */
	private void startExpand() {
		Context context = getApplicationContext();
		Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78969.PlaylistManager.action.EXPAND",
				null, context, Radio78969_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio78969/radio_playlist_408352_260045_78969";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.playlistId = getClass().getName();
		Radio78969_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78969_track_files);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78969_track_titles);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78969_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78969_track_types);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78969_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshProgress();
	}

	// Hands a freshly loaded or expanded playlist to the audio service, keeping its current track.
	private void syncServicePlaylist(Playlist newList) {
		// If the service follows a list that is neither the activity's current object nor isSameAs
		// newList, the service is left alone. Otherwise the service's current row is kept if it
		// still names the service's current item; if not, the item is looked up in newList by
		// indexOf and then by file URL. For example, a service at row 4 playing an item that sits
		// at row 7 of newList gives newList row 7. The playback state is copied before newList is
		// installed.
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				if (!serviceList.equals(playlist)) {
					if (!serviceList.isSameAs(newList)) {
						return;
					}

					int n = serviceList.getCurrentIndex();
					if (n == -1 || !AudioItem.isSameTrack(serviceList.getItem(n), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							n = newList.indexOf(audioItem);
							if (n == -1) {
								n = newList.indexOfFile(audioItem.url);
							}
						} else {
							n = -1;
						}
					}

					if (newList.isValidIndex(n)) {
						newList.setCurrentIndex(n);
					}
				}

				newList.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	/**
	 * Empty or null messages are ignored.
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

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
		// -1 means no swatch, so the controls background stays as it is; the toolbarColor
		// parameter, not the field, is passed on to applyToolbarTheme.
		if (swatchColor != -1) {
			this.toolbarSwatchColor = swatchColor;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarTheme(toolbarColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every context entry uses the row index as its item id, so n is the row and the group
		// picks the action.
		int n = item.getItemId();
		if (n != -1) {
			int group = item.getGroupId();
			boolean b;
			Intent intent;
			String send;
			switch (group) {
				case 1:
					// The set-as groups check the write-settings grant first; only once that holds
					// does setAsWithPermission check storage and set the sound.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setAsWithPermission(1, n);
						} else {
							requestWriteSettings(1, n);
						}
					}
					return true;

				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setAsWithPermission(2, n);
						} else {
							requestWriteSettings(2, n);
						}
					}
					return true;

				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setAsWithPermission(3, n);
						} else {
							requestWriteSettings(3, n);
						}
					}
					return true;

				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(n);
						if (audioItem != null) {
							audioItem.stream.isLive();
							// The progress dialog's onPrepareDialog starts the lookup for the item
							// set here.
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					return true;

				case 4:
					if (shareAllowed) {
						// Shares the text of the selected row; an intent starts only when a row
						// item was found, and otherwise a toast shows the error.
						send = "";
						intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(n);
							if (audioItem != null) {
								send = getListeningText(audioItem);
								if (send.length() == 0) {
									send = getString(R.string.listening_to, AppInfo.getLabel(this, appIdValue));
								}

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, send);
							} else {
								n = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, n, Toast.LENGTH_LONG).show();
							}
						} else {
							n = R.string.error_no_playlist;
							Toast.makeText(this, n, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					return true;

				case 11:
					// Downloads a downloadable, non-live row and asks AudioService to play it
					// afterwards. The play intent carries the row, player type 3, the playlist id,
					// the manager prefix, the title when present, and a PendingIntent that reloads
					// this playlist file.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(n);
						if (audioItem != null && audioItem.isDownloadable() &&
								!audioItem.stream.isLive()) {
							// Each call takes fresh request codes from IdGenerator.next. With
							// flag 0, a matching existing PendingIntent would be returned with its
							// old extras, and so would carry a stale TRACK_INDEX.
							int requestCode = IdGenerator.next();
							Playlist currentList = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", n);
							playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
							if (currentList != null) {
								playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", currentList.playlistId);
							}
							playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX",
									Radio78969_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", title);
							}
							Intent loadIntent = Radio78969_PlaylistManager.getLoadIntent(this, "Radio78969_playlist.json");
							playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoplayIntent != null) {
								// With the cache service connected, the download goes through it
								// directly; otherwise a DOWNLOAD intent with the same autoplay
								// PendingIntent starts the service.
								if (cacheService != null) {
									cacheService.download(audioItem.url, false, true, autoplayIntent);
								} else {
									intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.url);
									intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
									intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								return true;
							}
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					return true;

				case 12:
					// Downloads without autoplay, choosing between the connected cache service and
					// a DOWNLOAD intent in the same way.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(n);
						if (audioItem != null && audioItem.isDownloadable() &&
								!audioItem.stream.isLive()) {
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.url);
							} else {
								intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.url);
								intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					return true;

				case 19:
					// Deletes the row's download, through the connected service or a DELETE
					// intent.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(n);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteDownload(audioItem.url);
							} else {
								intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}
					return true;

				case 13:
					// Cancelling needs a connected cache service; without one nothing happens.
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(n);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
						}
					}
					return true;

				case 14:
				case 15:
					// Both groups play the row, as a list tap does.
					playTrack(n);
					getEventName();
					getActivityTitleForAnalytics();
					return true;

				case 16:
					// Pause here, and stop in the next group, act only when this list is the
					// service's list and the row is playable.
					if (audioService != null && playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isPlayable(n)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					return true;

				case 17:
					if (audioService != null && playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isPlayable(n)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					return true;

				case 18:
					// Resets the row to its start: for the playing list the service position is
					// reset, and the cache progress for the file goes to 0 when the cache is
					// connected. The adapter redraws only when something changed.
					if (audioService != null && playlist != null) {
						b = false;
						if (playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isPlayable(n)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.resetPosition();

							if (cacheService != null) {
								cacheService.setProgress(playlist.getFileAt(n), 0);
							}
							b = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getFileAt(n), 0);
							b = true;
						}

						if (b) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
			}
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Stores the pending request and then asks. OK opens the system write-settings screen for this
	 * package with request code 50, and onActivityResult handles the result.
	 */
	private void requestWriteSettings(int type, int n) {
		permissionRequestCode = type;
		pendingItemIndex = n;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Turns service broadcasts into UI changes; nothing is done unless the service is playing this
	 * activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaybackActive()) {
				return;
			}

			if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action)) {
				String s = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant for valueOf. Preparing shows
				// pause and zero time, Paused shows play and starts the blink, and Playing
				// restarts the progress loop through refreshPlaybackUi. Stopped resets the time
				// and blanks the title unless it already shows the no_track text. The adapter
				// redraws after every state.
				switch (AudioService.PlaybackState.valueOf(s)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayButtons(true);

						if (blinkTimer != null && timeView != null) {
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Paused:
						updatePlayButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayButtons(true);

						if (blinkTimer != null && timeView != null) {
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);

						if (blinkTimer != null && timeView != null) {
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0 and shows 0:00.
					int n = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
					seekBar.setProgress(n);
					String s = TimeFormatter.format(n);
					setCurrentTime(s);
				} else {
					int n = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
					String s = TimeFormatter.format(n);
					setCurrentTime(s);
				}
				return;
			}

			if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String s = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. Real text that arrives while the service
				// is stopped is blanked unless the title already shows no_track, so a stopped
				// player shows no track name.
				if (s == null || s.length() == 0) {
					s = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							s = "";
						}
					}
				}
				setTrackTitle(s);
				return;
			}

			if ("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}

			if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message leaves the title as it
				// is.
				String s = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
				if (s != null) {
					setTrackTitle(s);
				}
				return;
			}
		}
	}

	/**
	 * Reconciles cache states with files on disk off the UI thread, and its Boolean result reports
	 * whether any row changed. activity must be set before execute, since doInBackground reads the
	 * playlist and services through it; each loop stops early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio78969 activity;
		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean anyItemUpdated = false;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean wifi = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean currentPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When this list is playing, position is the service's current item; otherwise
					// AudioItem.empty() is compared, and currentPlaying is false in that case
					// anyway.
					AudioItem position = currentPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int n = 0; n < count && !this.isCancelled(); n++) {
						AudioItem audioItem = activity.playlist.getItem(n);
						if (audioItem != null) {
							String s1 = audioItem.url;
							boolean currentTrack = audioItem.isSameAs(position);

							// A cached row whose file is gone loses its cached flag. A DOWNLOADED
							// row gains the flag when its file exists and drops to NONE when it
							// does not.
							if (activity.cacheService.isDownloaded(s1)) {
								CacheItem cacheItem = activity.cacheService.getItem(s1);
								if (cacheItem.cached) {
									// exists is false whenever the cache is off, so on
									// that path the pin is removed.
									boolean exists = wifi && activity.cacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											(new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());
									if (!exists) {
										activity.cacheService.setItemFlag(s1, false);
										anyItemUpdated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = wifi && activity.cacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											(new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());
									if (exists) {
										activity.cacheService.setItemFlag(s1, true);
									} else {
										activity.cacheService.setItemStatus(s1, CacheItem.CacheState.NONE);
									}
									anyItemUpdated = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, QUEUED rows that are downloadable and not
								// live start downloading. Otherwise, a row marked PLAYING or
								// STREAMING that is not the current track of the playing list is
								// reset to STOPPED; for example, row 3 left as PLAYING after the
								// service moved to row 5 becomes STOPPED.
								if (!autoDownload || cacheState != CacheItem.CacheState.QUEUED) {
									if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
										if (!currentPlaying || !currentTrack) {
											activity.cacheService.setItemStatus(s1, CacheItem.CacheState.STOPPED);
											anyItemUpdated = true;
										}
									}
								} else {
									if (audioItem.isDownloadable() && !audioItem.stream.isLive()) {
										activity.cacheService.downloadFile(audioItem.url);
									}
								}
							}

							// The current track's state mirrors the service: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused.
							if (currentPlaying && currentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(s1, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(s1, CacheItem.CacheState.PLAYING);
									}
									anyItemUpdated = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(s1, CacheItem.CacheState.PAUSED);
									anyItemUpdated = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file flags are reconciled; continue skips
					// rows whose state needs no change.
					int count = activity.playlist.size();
					for (int n = 0; n < count && !this.isCancelled(); n++) {
						AudioItem audioItem = activity.playlist.getItem(n);
						if (audioItem != null) {
							String s1 = audioItem.url;
							if (activity.cacheService.isDownloaded(s1)) {
								CacheItem cacheItem = activity.cacheService.getItem(s1);
								if (cacheItem.cached) {
									boolean exists = wifi && activity.cacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											(new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());
									if (!exists) {
										activity.cacheService.setItemFlag(s1, false);
									} else {
										continue;
									}
									anyItemUpdated = true;
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = wifi && activity.cacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											(new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());
									if (exists) {
										activity.cacheService.setItemFlag(s1, true);
									} else {
										activity.cacheService.setItemStatus(s1, CacheItem.CacheState.NONE);
									}
									anyItemUpdated = true;
								} else {
									continue;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return new Boolean(anyItemUpdated);
		}

		@Override
		protected void onPostExecute(Object obj) {
			Boolean anyItemUpdated = (Boolean)obj;
			// The adapter redraws only when a row changed and the task was not cancelled.
			if (!isCancelled()) {
				if (anyItemUpdated && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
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

	/**
	 * Applies the manager's results: loaded and expanded lists replace the activity's list, a
	 * failed load starts an expansion, and an expansion error ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev260045.app408352.Radio78969.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced: it is true when the service has no list or
				// follows the old list, and in that case the new list is handed to the service
				// below. The repeat mode carries over from the old list, and shuffle comes from
				// preferences.
				boolean currentIsPlaylist = Radio78969.this.audioService != null &&
						(Radio78969.this.audioService.getPlaylist() == null ||
						Radio78969.this.audioService.getPlaylist().isSameAs(Radio78969.this.playlist));
				Playlist.RepeatMode repeatMode = Radio78969.this.playlist != null ? Radio78969.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedList = Radio78969_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					Radio78969.this.playlist = loadedList;
					Radio78969.this.playlist.repeatMode = repeatMode;
					Radio78969.this.playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist realigns the current row first; the loaded list is then
					// shown and saved back to the file.
					syncServicePlaylist(Radio78969.this.playlist);

					updateAdapter();
					savePlaylist();

					if (currentIsPlaylist) {
						Radio78969.this.audioService.setPlaylist(Radio78969.this.playlist);
						Radio78969.this.audioService.playerType = 3;
					}

					refreshPlaybackUi();
					// As in onServiceConnected, a paused service playing this list starts the
					// blink.
					if (Radio78969.this.audioService != null && isPlaybackActive()) {
						if (Radio78969.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
				return;
			}

			if ("net.mivorio.dev260045.app408352.Radio78969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				startExpand();
				return;
			}

			// The same swap as for a load, but without a save here, since the expand intent
			// already set SAVE_AFTER_EXPANDING; refresh progress ends either way.
			if ("net.mivorio.dev260045.app408352.Radio78969.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean currentIsPlaylist = Radio78969.this.audioService != null &&
						(Radio78969.this.audioService.getPlaylist() == null ||
						Radio78969.this.audioService.getPlaylist().isSameAs(Radio78969.this.playlist));
				Playlist.RepeatMode repeatMode = Radio78969.this.playlist != null ? Radio78969.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist p = Radio78969_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					Radio78969.this.playlist = p;
					Radio78969.this.playlist.repeatMode = repeatMode;
					Radio78969.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Radio78969.this.playlist);

					updateAdapter();

					if (currentIsPlaylist) {
						Radio78969.this.audioService.setPlaylist(Radio78969.this.playlist);
						Radio78969.this.audioService.playerType = 3;
					}
				}

				stopRefreshProgress();
				return;
			}

			if ("net.mivorio.dev260045.app408352.Radio78969.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}

			if ("net.mivorio.dev260045.app408352.Radio78969.PlaylistManager.broadcast.ERROR".equals(action)) {
				String s = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
				if (s != null) {
					// The STATUS extra must name a PlaylistStatus constant; only an expansion
					// error changes the UI, by ending the refresh progress.
					PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(s);
					switch (localPlaylistStatus) {
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						case ERROR_LOADING:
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
			} else if ("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
