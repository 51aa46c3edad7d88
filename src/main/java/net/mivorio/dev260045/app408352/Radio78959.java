/*
 * Runs a radio playlist screen that lists stations in a RecyclerView and controls playback by
 * binding to AudioService and sending it play, pause, stop, previous and next intents.
 * Radio78959_PlaylistManager loads, expands and saves the playlist as a started service and
 * reports back through local broadcasts that PlaylistManagerReceiver turns into a new list on
 * screen. AudioServiceReceiver turns service broadcasts into title, time and button updates.
 * onStart binds the service and registers the receivers, and onStop saves the list, unbinds and
 * unregisters them, so broadcasts reach the screen only between those calls. A per-track context
 * menu leads to track info dialogs, sharing, ringtone setting through SetRingtoneService after
 * permission steps, and cache downloads through AudioCacheService.
 */
package net.mivorio.dev260045.app408352;

import android.app.Activity;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity serves as the click listener for the control buttons and as the adapter's
 * item-click and context-menu listener, so refreshList passes this activity three times when it
 * creates the PlaylistAdapter.
 */
public class Radio78959 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * This checker is shared by every instance, and isParentReachable asks it about the "material"
	 * parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * The value -1 means the app name resource has not been looked up yet. onCreate replaces it,
	 * and both share paths use it for the fallback label when no track text exists.
	 */
	int appIcon = -1;

	/**
	 * themeSwatch is set only by onToolbarSwatchReady for a swatch other than -1. rotation stays
	 * -1 until onCreate reads the display.
	 */
	private int themeSwatch;
	private int rotation = -1;

	/**
	 * This is the list shown on screen. It is replaced by the manager's loaded or expanded list,
	 * or by the service's own instance when onServiceConnected finds the two sameAs, in which case
	 * screen and service share one object and one cursor.
	 */
	private Playlist playlist;

	/**
	 * onCreate looks these up, and setPlaybackButtons looks them up again lazily if they are still
	 * null.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	private CacheLoader cacheLoader;

	/**
	 * This field is set in onServiceConnected. Every use checks it for null, because clicks and
	 * broadcasts can arrive before the binding completes.
	 */
	private AudioService audioService;
	/**
	 * serviceBound becomes true only after the connection callback and is cleared on disconnect or
	 * in onStop. playTrack and onStop test it before binding or unbinding.
	 */
	private boolean serviceBound = false;
    /**
     * serviceBinding is true from the bindService call onward, so a second onStart does not bind
     * again while a bind is pending. onStop resets it together with serviceBound.
     */
    private boolean serviceBinding = false;

	/**
	 * Codes 1 to 3 are sent as permission request codes and are also stored in permRequest. The
	 * same value later picks the ringtone type in requestRingtone and onRequestPermissionsResult.
	 */
	private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int PERMISSIONS_REQUEST_ALARM_SOUND = 3;
	/**
	 * This code marks the return from the system write-settings screen in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * These are context menu group ids. Every menu item carries the track position as its item id,
	 * so onContextItemSelected reads the group to choose the action and the item id as the
	 * playlist index.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PLAY_NOW = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET = 18;
	private static final int GROUP_DELETE_DOWNLOAD = 19;

	/**
	 * permRequest and permTrack hold the pending request code and track index, or -1 when nothing
	 * is pending. They carry the choice across the permission dialog, the system permission prompt
	 * and the settings screen, and every outcome resets both to -1.
	 */
	private int permRequest = -1;
	private int permTrack = -1;

	/**
	 * This is set only by cacheConnection. Callers check it for null and fall back to starting
	 * AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * onStop cancels this background task and clears the field.
	 */
	private PlaylistCacheTask cacheTask;

	/**
	 * onStart reloads this value from PodcastPreferences each time.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * These views are cached after the first lookup. onStop drops titleText and seekBar, and
	 * playTrack drops titleText, so that updatePlaybackUi fetches the title from the service
	 * again.
	 */
	private TextView titleText;
	private TextView timeText;
	private SeekBar seekBar;

	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * This is the refresh menu item whose action view is expanded as a progress indicator. It is
	 * null before the menu exists and when needRefresh removed the item.
	 */
	private MenuItem refreshItem;

	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queuing another.
	 */
	private Toast toast = null;

	/**
	 * playlistExpandable is true when the track type and file resources exist. The list then goes
	 * through the manager's load, expand and save cycle instead of being built directly in
	 * onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * retaining is set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retaining;

	/**
	 * These are default ARGB colours that applyTheme overwrites from the toolbar theme or the
	 * swatch callback.
	 */
	private int textColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;

	/**
	 * progressPending records a refresh that started before the options menu existed, so
	 * onCreateOptionsMenu can expand the spinner once the item is available. It is saved across
	 * recreation.
	 */
	private boolean progressPending;
	/**
	 * needRefresh decides whether the options menu keeps the refresh item. It is true when the
	 * list is expandable.
	 */
	private boolean needRefresh;
	/**
	 * autoPlayTrack comes from the "AutoPlayTrack" intent extra, with -1 for none, and
	 * autoPlayFirst asks for track 0. Whichever of onServiceConnected and refreshList first finds
	 * both a playlist and a service consumes them, then resets autoPlayTrack to -1 and
	 * autoPlayFirst to false.
	 */
	private boolean autoPlayFirst;
	private int autoPlayTrack = -1;

	private LocalBroadcastManager broadcastManager;
	/**
	 * These flags gate both adding the menu entries and acting on them in onContextItemSelected.
	 * Ringtone, notification and alarm start off, and share starts on.
	 */
	private boolean ringtoneMenu = false;
	private boolean notificationMenu = false;
	private boolean alarmMenu = false;
	private boolean shareMenu = true;
	private boolean shareOption = true;
	/**
	 * trackInfoView is the inflated dialog content, kept so that onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * isNewUrl compares stream URLs against this value. It is kept across recreation under the
	 * "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * pendingItem is the track whose info is being fetched. It is saved across recreation so that
	 * onPrepareDialog can restart the fetch when the progress dialog is restored.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	String trackInfoTitle;
	String trackInfoShoutcast;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * These are managed dialog ids for showDialog and removeDialog. onCreateDialog builds each
	 * dialog once, and onPrepareDialog runs every time one is shown.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_INFO = 3;

	/**
	 * The handler is bound to the thread that creates the activity, and track info callbacks post
	 * their dialog work through it.
	 */
	private final Handler handler = new Handler();
	private boolean blinkOn = false;
	/**
	 * statusText is the last text given to setTrackTitle, even when no view exists. It is saved
	 * across recreation and compared with the no_track string when playback stops.
	 */
	private String statusText;

	/**
	 * This connection links the screen's playlist with the service's list, then consumes any
	 * pending auto-play request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service is reached through the binder's service reference. The checks that
			// follow allow audioService to be null here.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;
			hasTimer();
			updatePlaybackUi();
			// If the service is already paused on this list when the screen connects, the time
			// display starts blinking at once.
			if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			// When the service holds a non-empty list that is sameAs ours, the screen adopts the
			// service's instance so both keep one cursor. When the service holds none or an empty
			// list, it receives ours. A different non-empty list in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.sameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						// isCacheEnabled returns false, so setAutoplay always receives false here.
						audioService.setAutoplay(isCacheEnabled());
						isCacheEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoplay(isCacheEnabled());
				}
				isCacheEnabled();
				// A requested track plays only if the service is stopped, or paused on another
				// list, so an active playback is never replaced. In every case the request is
				// cleared, and the return skips the play-first step.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.sameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
					return;
				}
				// autoPlayFirst plays index 0 under no stopped or paused condition, unlike the
				// same step in refreshList.
				if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here. The audioService field keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * Once bound, the cache service gets its two data file names before any other cache call.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheBound = true;
			// The names are "audio_cache.dat" for the item records and "Radio78959_cache.dat" for
			// the playlist cache.
			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.setPlaylistCacheFile("Radio78959_cache.dat");
			isCacheEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// A lost connection clears cacheLoader, but audioCacheService keeps its last
			// reference.
			cacheBound = false;
			cacheLoader = null;
			isCacheEnabled();
		}
	};

	// Toggles the time display on and off while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeText != null) {
				// Each tick flips blinkOn. If the blink starts with blinkOn false, the first tick
				// hides the time, the second shows it, and so on.
				if (blinkOn) {
					timeText.setVisibility(View.VISIBLE);
				} else {
					timeText.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * This runnable polls the service position once a second and reposts itself only while the
	 * service reports playing, so it stops by itself on pause or stop. updatePlaybackUi starts it
	 * again.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// The value called duration is the service's current position. A value of -1
					// means no position, so the bar receives -1 and the text shows "0:00".
					int duration = audioService.getPosition();
					if (duration != -1) {
						seekBar.setProgress(duration);
						setTimeText(TimeFormatter.format(duration));
					}
					else {
						seekBar.setProgress(duration);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// The runnable reposts on the seek bar when one exists, otherwise on
						// timeText. onStop removes it from timeText only.
						seekBar.postDelayed(this, 1000);
					}
				} else {
					hasTimer();
					int duration = audioService.getPosition();
					if (duration != -1) {
						setTimeText(TimeFormatter.format(duration));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeText.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text for one item. Title "Jazz", no artist, album "Live" and year "1999" give
	 * "Jazz (Live, 1999)". Title "Jazz" with only year "1999" gives "Jazz (1999)". A URL is
	 * appended after one space. The result is formatted into the listening_to resource.
	 */
	private String listeningText(AudioItem item) {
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
				// The artist leads when present, with album and year appended after commas.
				// Without an artist the album leads. With neither, only the year goes in the
				// parentheses.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				if (item.hasUrl()) {
					text = (title.length() > 0 ? title + " " : title) + item.url;
				} else {
					text = title;
				}
			} else {
				// An item without a title contributes its URL alone, and an item with neither a
				// title nor a URL contributes an empty string.
				String url = item.url;
				if (url != null && url.length() > 0) {
					text = item.url;
				}
			}
		}
		// The empty string for a null item is also wrapped, so the resource text is returned even
		// when nothing is known about the track.
		return getString(R.string.listening_to, text);
	}

	/**
	 * The request code and track are stored first, because the dialog listeners and
	 * onRequestPermissionsResult read them from the fields rather than the arguments. When storage
	 * permission is already granted, the ringtone is set at once and the fields are cleared.
	 */
	private void requestRingtone(int request, int track) {
		this.permRequest = request;
		this.permTrack = track;
		// WRITE_EXTERNAL_STORAGE is needed before SetRingtoneService can write the track for the
		// ringtone.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When Android says a rationale should be shown, the user first sees an explanation.
			// OK then starts the system request, and Cancel, another button or dismissing the
			// dialog clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										permRequest = -1;
										permTrack = -1;
										return;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio78959.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permRequest);
										return;
									default:
										permRequest = -1;
										permTrack = -1;
										return;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permRequest = -1;
								permTrack = -1;
							}
						});
				return;
			}
			// Without a rationale the system prompt is shown directly. The fields stay set until
			// onRequestPermissionsResult clears them.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
			return;
		}
		// Code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other code
		// sets nothing.
		switch (request) {
			case PERMISSIONS_REQUEST_RINGTONE:
				setRingtone(track, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
				setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSIONS_REQUEST_ALARM_SOUND:
				setRingtone(track, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		this.permRequest = -1;
		this.permTrack = -1;
	}

	/**
	 * This asks the playlist manager service to load the saved JSON list. The screen learns the
	 * outcome from the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to
	 * refreshPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78959.PlaylistManager.action.LOAD", null, this,
				Radio78959_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78959_playlist.json");
		// The maximum age is in milliseconds. onCreate and onRestart pass one day, and onCreate
		// passes 0 while track info is showing or being fetched.
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which value. Dismissing the
	 * dialog goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * This is the end point of every track info fetch. The task and pending item are cleared at
	 * once, so a state save that follows does not restart the fetch.
	 */
	void onTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			// The UI work is posted to the handler, so it runs on the handler's thread whichever
			// thread delivers the callback.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_INFO);
					setTrackInfo(item, info);
					// The scroll offset is reset and showingTrackInfo is set before showDialog,
					// because onPrepareDialog fills the views only when that flag is true.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUrl(item.url);
				}
			});
		}
	}

	/**
	 * The mode is applied to both the screen's list and the service's list, which can be different
	 * objects. It is then stored under PLAYLIST_MODE, and the toast is shown only for a non-empty
	 * message, so menu calls that pass null stay silent.
	 */
	private void setShuffle(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		// Without a bound service there is no service list to update.
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		// commit writes the preferences synchronously before the toast appears.
		SharedPreferences preferences = getAudioPreferences();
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

	/**
	 * This follows the same pattern as setShuffle. The service receives the mode through
	 * setRepeatMode rather than through a playlist field, and the mode is stored under
	 * REPEAT_MODE.
	 */
	private void setRepeat(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			// The service is told first, and then the screen's own list is updated.
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAudioPreferences();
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

	/**
	 * Only info other than TrackInfo2.empty(), compared by reference, adds the song title and the
	 * station lines. Item title "Station" and song title "Tune" give "Station", a blank line, then
	 * "Tune". Artist, album and year are set to "" so their rows stay hidden.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcast;
		// Info is used only when it is non-null and not the TrackInfo2.empty() instance, which
		// onPrepareDialog passes for a URL that isNewUrl rejects.
		if (info != null && info != TrackInfo2.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
			// The station text is five lines: online or offline status (any non-zero online value
			// counts as online), current and unique listeners, peak listeners, maximum listeners,
			// then bitrate.
			shoutcast = new StringBuilder()
					.append(getString(info.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The pause button shows only while the service is playing this screen's list, and the play
	 * button shows in every other case, so the two swap visibility. The stop button is not
	 * touched.
	 */
	private void setPlaybackButtons(boolean playing) {
		// A playing service on another list still leaves the play button visible here.
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * These three helpers return fixed answers: isSeekable false, hasTimer true and
	 * showsNowPlaying true. Callers sometimes invoke them without using the result.
	 */
	private static boolean isSeekable() {
		return false;
	}

	/**
	 * A null URL gives false. Any other URL gives true unless it equals lastBadHtml, and while
	 * lastBadHtml is null every non-null URL passes.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * This needs a cache service and a non-empty name. The service maps the name to a path, and
	 * only an existing file counts.
	 */
	private boolean isCached(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getCachePath(filename)).exists();
	}

	/**
	 * This path is taken when the system refuses writes to settings. OK opens the
	 * MANAGE_WRITE_SETTINGS screen for this package under request code 50, and onActivityResult
	 * then continues with requestRingtone if access was granted.
	 */
	private void requestWriteSettings(int request, int track) {
		this.permRequest = request;
		this.permTrack = track;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								permRequest = -1;
								permTrack = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE: {
								// The "package:" URI limits the settings screen to this app's
								// entry.
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								return;
							}
							default:
								permRequest = -1;
								permTrack = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permRequest = -1;
						permTrack = -1;
					}
				});
	}

	/**
	 * null or empty messages are ignored. The Toast is created lazily with empty text and then
	 * reused with setText.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Creating the Toast once means quick successive messages replace each other instead
			// of stacking up.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Keeps the service's current track when it switches to the given playlist
	private void syncPlaylist(Playlist newPlaylist) {
		// Nothing is done without a service or a new list. When the service has no list at all,
		// the new list is handed over without any index matching.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service's list equals the screen's current one, index matching is
				// skipped and only the playback state is copied.
				if (!servicePlaylist.equals(playlist)) {
					// A service list that is neither equal to the screen's list nor sameAs the new
					// one belongs to another screen, so the service keeps it.
					if (!servicePlaylist.sameAs(newPlaylist)) {
						return;
					}
					// The service's index is trusted only while it still points at the service's
					// current item. Otherwise the item is looked up in the new list, first as an
					// item and then by URL. For example, with a stale index of 2 and the current
					// item now at position 4, the new list's cursor moves to 4.
					int index = servicePlaylist.currentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(current.url);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one outside the new list leaves the new list's cursor
					// where it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state, and that state is saved
				// later by saveListIndex.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// The hand-over also sets player type 3, which every play path in this screen uses.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private static boolean hasTimer() {
		return true;
	}

	/**
	 * A colour of -1 asks for the toolbar theme's primary text colour. If no toolbar theme
	 * resolves, textColor keeps its previous value. The accent colour comes from the secondary
	 * text colour, with textColor as the fallback.
	 */
	private void applyTheme(int color) {
		// onCreate passes -1, and onToolbarSwatchReady passes the colour it receives, which may
		// also be -1.
		if (color == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
				textColor = color;
			}
		} else {
			textColor = color;
		}
		accentColor = textColor;
		// The theme is resolved a second time for the accent colour, so the accent follows the
		// theme even when the caller supplied an explicit text colour.
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), textColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			// SRC_IN replaces the icon's colour while keeping its alpha shape, so each icon is
			// drawn in the text colour.
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(textColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(textColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The checks run in order: mounted external storage, a playlist, a valid index with an item, a
	 * non-live item, and a cellular radio for the TYPE_RINGTONE type only. Each failure shows its
	 * own long toast. The work itself goes to SetRingtoneService, which reports through the
	 * broadcasts that SetRingtoneReceiver listens for.
	 */
	private void setRingtone(int index, int type) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					// A live item is refused with a message naming the chosen sound type.
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Notification and alarm sounds skip this check. Only a ringtone needs
					// hasCellular to be true.
					if (!hasCellular() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The item, the playlist's audio folder and the ringtone type all travel as
					// extras, so the service needs nothing from this activity.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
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
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * The view is looked up lazily, because onStop does not clear timeText, and callers can run
	 * before the controls are found.
	 */
	private void setTimeText(String text) {
		if (timeText == null) {
			timeText = (TextView) findViewById(R.id.time_current);
		}
		if (timeText != null) {
			timeText.setText(text);
		}
	}

	private static boolean showsNowPlaying() {
		return true;
	}

	/**
	 * The list's cursor moves first, so the list handed to the service already points at the
	 * chosen track. Nothing is sent unless the adapter has an item at the index and a service
	 * reference exists.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			// The cursor moves even when the rest of the method does nothing, so a tap without a
			// service still selects the row.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		// The adapter is read without a null check on recycler, so onCreate must have set it up
		// first.
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoplay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing titleText makes updatePlaybackUi fetch the title from the service again.
			titleText = null;
			// When only a stale reference remains, the same play intent is also used to bind, and
			// onServiceConnected then refreshes the UI.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * statusText is stored before any view lookup, so the saved state and the stopped-state checks
	 * see the text even when no title view exists.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleText == null) {
			titleText = (TextView) findViewById(R.id.track_title);
		}
		if (titleText != null) {
			titleText.setText(text);
		}
	}

	/**
	 * This helper always returns false, which turns off autoplay wherever it feeds setAutoplay.
	 */
	private static boolean isCacheEnabled() {
		return false;
	}

	/**
	 * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have names. Any other type throws
	 * IllegalArgumentException, which the three codes in requestRingtone and
	 * onRequestPermissionsResult never produce.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * Without a playlist the mode is OFF, so the repeat button's cycle starts at ONE_TRACK.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	/**
	 * Lower-casing "Radio" gives "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * This rebuilds the list from the track resources through the manager's EXPAND action. A fresh
	 * expander with this screen's key, the current shuffle mode and repeat OFF becomes the
	 * manager's current playlist before the intent is sent. The spinner starts here and stops when
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78959.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio78959_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Radio78959/radio_playlist_408352_260045_78959";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		// The expander is built and placed in the manager's static slot, where the EXPAND action
		// can find it.
		Radio78959_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio78959_track_files);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio78959_track_titles);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio78959_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio78959_track_types);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78959_playlist.json");
		// The extra asks the manager to save the expanded list to the same JSON file that
		// loadPlaylist reads.
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// When the menu does not exist yet, startRefresh only sets progressPending.
		startRefresh();
	}

	/**
	 * This shows the current playlist, restores the scroll position saved by saveListIndex, then
	 * consumes any auto-play request once a service exists. The recycler must exist, or the method
	 * returns at once.
	 */
	private void refreshList() {
		if (recycler == null) {
			return;
		}
		// The adapter is created once with this layout, and later calls just swap its playlist.
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio78959));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The activity's private preferences hold listIndex, so the scroll position belongs to
		// this screen alone.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			// The conditions match onServiceConnected. The track plays only if the service is
			// stopped, or paused on a list that is not sameAs this one.
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.sameAs(audioService.getPlaylist());
				// Because && binds tighter than ||, this reads as stopped, or paused and not the
				// same list.
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no request at all, the method returns before autoPlayFirst is cleared.
				if (!autoPlayFirst) {
					return;
				}
				boolean sameList = playlist.sameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * This named preferences file holds the shuffle and repeat modes, apart from the
	 * activity-private file used for listIndex.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Returns the local playlist's mode, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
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

	/**
	 * The scroll position, the playback state and the current track index are saved in one
	 * synchronous commit. It runs on pause and before a manual refresh.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION appears when no row is fully visible, for example with an empty list,
			// and is stored as 0.
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					// Without a playlist only listIndex is written, and the previous state and
					// track values stay in the file.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The service must exist, and its list must be sameAs the screen's. A service playing another
	 * screen's list gives false.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
	}

	/**
	 * Nothing happens when timeText was never found. Otherwise the view is forced visible, so
	 * stopping never leaves it hidden halfway through a blink.
	 */
	private void stopTimeBlink() {
		if (blinkTimer != null && timeText != null) {
			blinkTimer.stop();
			timeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before API 23 the write-settings permission is granted at install time, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having cellular, so the ringtone entry stays available.
	 */
	private boolean hasCellular() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			return true;
		} else {
			int phoneType = telephonyManager.getPhoneType();
			// PHONE_TYPE_NONE means the device has no voice radio, and ringtones are then refused.
			boolean has_cellular = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
			return has_cellular;
		}
	}

	/**
	 * The refresh action view is expanded as a progress indicator. Without the menu item the
	 * request is parked in progressPending, and onCreateOptionsMenu replays it.
	 */
	private void startRefresh() {
		boolean pending;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		progressPending = pending;
	}

	/**
	 * The seek bar is found lazily and set to 0, and the time text is reset whether or not a seek
	 * bar exists.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * progressPending is cleared even without a menu item, so a finished refresh is not replayed
	 * when the menu appears.
	 */
	private void stopRefresh() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * Nothing changes unless the service is playing this screen's list. An inactive service only
	 * resets the time to "0:00". In both cases the play and pause buttons follow the service's
	 * playing flag.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.isActive()) {
				// The title is fetched only when titleText was dropped, after onStop or playTrack,
				// so text set by broadcasts is not overwritten.
				if (titleText == null) {
					setTrackTitle(audioService.getTitle());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeText != null) {
					// The pending tick is removed before a new one is posted, so repeated calls
					// never run two polling loops.
					timeText.removeCallbacks(progressRunnable);
					timeText.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			setPlaybackButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is passed through the manager's static slot before the SAVE intent starts, and
	 * the intent carries only the file name.
	 */
	private void savePlaylistState() {
		Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78959.PlaylistManager.action.SAVE", null, this,
				Radio78959_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78959_playlist.json");
		// The manager is given the screen's current list, which may be null when no list has been
		// built yet.
		Radio78959_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The blink is started only while paused, from the connection callback, the Paused broadcast
	 * and the loaded-list path.
	 */
	private void startTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Play hands the screen's list to the service and starts its current index, or index 0 without
	 * a list. Previous and next go to the service only when it is playing this list, otherwise
	 * they move the local cursor and redraw the rows without starting playback.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {

					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The player type travels both as a field on the service and as an extra on
					// the intent.
					int currentIndex = playlist != null ? playlist.currentIndex() : 0;
					intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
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
				// isPlayingPlaylist guarantees audioService is non-null before its actions are
				// read.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// MANUAL advance mode is passed when the user presses next without playback.
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, and any non-sequential mode
				// counts as on.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffle(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffle(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each press moves repeat from OFF to ONE_TRACK, then ALL_TRACKS, then back to
				// OFF.
				switch (getRepeatMode()) {
					case OFF:
						setRepeat(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeat(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeat(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The adapter reports a row position. Negative values, such as RecyclerView.NO_POSITION, are
	 * dropped before playTrack sees them.
	 */
	@Override
	public void onItemClick(int position) {
		// A negative position is ignored rather than passed on as an index.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the row position as its item id, and onContextItemSelected reads it back as
	 * the index. An invalid position adds nothing, not even a header.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only for a non-null item.
				menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Besides its flag, the ringtone entry needs a cellular radio, matching the check in
			// setRingtone.
			if (this.ringtoneMenu && this.hasCellular()) {
				menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenu) {
				menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenu) {
				menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenu) {
				menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio78959_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * This returns the class names that count as parent screens, read from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The shared static checker answers for the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * This handles the return from the write-settings screen. If access is now granted and a
	 * request is pending, the flow continues to the storage permission step. Otherwise the pending
	 * request is dropped. Every result also goes to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (this.canWriteSettings()) {
				// Both fields must still be set, since the dialog's cancel paths clear them.
				if (permRequest != -1 && permTrack != -1) {
					requestRingtone(permRequest, permTrack);
				}
			} else {
				permRequest = -1;
				permTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The group picks the action and the item id is the track index. Unknown groups go to super.
	 * Known groups whose flag is off or whose item is missing fall through to the final return
	 * true, so the event still counts as consumed.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// An id of -1 carries no track index, so the item belongs to super.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		switch (group) {
			// Only the pending item is stored and the progress dialog is shown. onPrepareDialog
			// starts the actual fetch.
			case GROUP_TRACK_INFO:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null) {
						audioItem.type.isLive();
						this.pendingItem = audioItem;
						this.showDialog(DIALOG_GETTING_INFO);
					}
				}
				return true;
			case GROUP_RINGTONE:
				// Without write-settings access the flow detours through requestWriteSettings,
				// which resumes with requestRingtone after the settings screen returns.
				if (this.ringtoneMenu) {
					if (this.canWriteSettings()) {
						requestRingtone(PERMISSIONS_REQUEST_RINGTONE, id);
					} else {
						requestWriteSettings(PERMISSIONS_REQUEST_RINGTONE, id);
					}
					return true;
				}
				break;
			case GROUP_NOTIFICATION:
				if (this.notificationMenu) {
					if (this.canWriteSettings()) {
						requestRingtone(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, id);
					} else {
						requestWriteSettings(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, id);
					}
					return true;
				}
				break;
			case GROUP_ALARM:
				if (this.alarmMenu) {
					if (this.canWriteSettings()) {
						requestRingtone(PERMISSIONS_REQUEST_ALARM_SOUND, id);
					} else {
						requestWriteSettings(PERMISSIONS_REQUEST_ALARM_SOUND, id);
					}
					return true;
				}
				break;
			case GROUP_SHARE:
				if (this.shareMenu) {
					// The share text comes from listeningText, with the app label as the fallback
					// for empty text.
					Intent sharingIntent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(id);
						if (audioItem != null) {
							String text = this.listeningText(audioItem);
							// listeningText wraps even an empty description in the listening_to
							// resource, so this fallback applies only when that resource itself
							// yields an empty string.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getLabel(this, appIcon));
							}
							sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sharingIntent != null) {
						startActivity(sharingIntent);
						return true;
					}
				}
				break;
			// This group downloads a track and then plays it. It builds a PendingIntent for
			// AudioService's play action that carries the track index, player type 3, the playlist
			// id, the manager prefix, the title and a second PendingIntent that reloads the
			// playlist file. The download is told to fire it as its autoplay intent.
			case GROUP_DOWNLOAD_PLAY:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						// Each PendingIntent takes its own IdGenerator.next() value as request
						// code. PendingIntents are matched by intent and request code, so
						// different codes keep one from being taken for another.
						int key = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String title = audioItem.title;
						Intent intent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", id);
						intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX",
								Radio78959_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", title);
						}
						// The reload intent reads the same JSON file that loadPlaylist uses, so
						// the playlist can be rebuilt when the play intent fires.
						Intent playlistLoadIntent = Radio78959_PlaylistManager.createLoadIntent(this, "Radio78959_playlist.json");
						intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
						// Flags 0 mean an existing PendingIntent with the same intent and request
						// code is reused rather than updated.
						PendingIntent actionIntent = PendingIntent.getService(this, key, intent, 0);
						if (actionIntent != null) {
							// A bound cache service gets a direct call. Otherwise the service is
							// started with a DOWNLOAD intent that carries the same autoplay
							// PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, true, actionIntent);
							} else {
								Intent actionCacheIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								actionCacheIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.url);
								actionCacheIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
								actionCacheIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", actionIntent);
								startService(actionCacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			// This is a plain download, with AUTOPLAY false on the intent path. Live and
			// non-downloadable items fall through to the shared return true.
			case GROUP_DOWNLOAD:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.url);
							return true;
						}
						Intent actionCacheIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						actionCacheIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.url);
						actionCacheIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
						startService(actionCacheIntent);
						return true;
					}
				}
				break;
			// Cancelling needs a bound cache service, because no intent fallback exists for it.
			case GROUP_CANCEL_DOWNLOAD:
				if (this.playlist != null && audioCacheService != null) {
					final AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
						return true;
					}
				}
				break;
			// Both play groups restart the chosen track through playTrack.
			case GROUP_PLAY:
			case GROUP_PLAY_NOW:
				this.playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop act only when the service is playing this list and the index is
			// playable, so they never reach another screen's playback.
			case GROUP_PAUSE:
				if (audioService != null && this.playlist != null
						&& this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(id)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoplay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case GROUP_STOP:
				if (audioService != null && this.playlist != null
						&& this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(id)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoplay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			// This puts a track back to its start. When this list is playing, the service position
			// resets and the cached progress for the URL goes to 0. Otherwise only the cached
			// progress resets, and then only with a cache service.
			case GROUP_RESET:
				if (audioService != null && this.playlist != null) {
					boolean reset = false;
					// A playing list with no cache service still counts as reset, because the
					// service position changed.
					if (this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(id)) {
						this.audioService.playerType = 3;
						this.audioService.setAutoplay(false);
						this.audioService.resetPosition();
						if (audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUrl(id), 0);
						}
						reset = true;
					} else if (audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUrl(id), 0);
						reset = true;
					}
					// The rows are redrawn so that their progress shows the reset. Without an
					// adapter the case falls through to the final return true.
					if (reset) {
						RecyclerView.Adapter adapter = this.recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			// Deleting uses a direct call when the cache service is bound, and otherwise starts it
			// with a DELETE intent.
			case GROUP_DELETE_DOWNLOAD:
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteDownload(audioItem.url);
							return true;
						}
						Intent actionCacheIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						actionCacheIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.url);
						startService(actionCacheIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// This final return is reached by every handled group that breaks, so only the default
		// branch and an id of -1 reach super.
		return true;
	}

	/**
	 * Setup order matters here. The control stub is inflated before the buttons are looked up,
	 * state is restored before the playlist decision, and the playlist is loaded, built or awaited
	 * depending on whether the manager is already busy. Binding and receivers wait for onStart, so
	 * results from a load started here arrive only after onStart registers the receiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio78959_activity_title);

		// The controls stub is inflated with radio_controls first, because the play, pause, stop
		// and time views come from that layout.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.radio_controls);
			// An inflated id of View.NO_ID keeps the root id of the inflated layout.
			controls.setInflatedId(View.NO_ID);
			View v = controls.inflate();
			if (v == null) {
				controls.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up after inflation, and each missing one is simply skipped.
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recycler = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
		// which saves layout passes.
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (this.appIcon == -1) {
			this.appIcon = AppInfo.getAppNameResId(this);
		}

		// restoringState becomes true only when a track info fetch was pending at save time.
		boolean restoringState = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// The trackInfo fields are restored so a recreated info dialog shows the same text,
			// and statusText is restored so the title view gets its last text back.
			restoringState = this.pendingItem != null;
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
			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// An extra of -1, or no extra, means no track is requested.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayFirst = false;

		// While the manager is busy, no new load starts. The screen waits for the broadcast
		// instead and only restores its flags.
		boolean loadingOrExpanding = Radio78959_PlaylistManager.isLoadingOrExpanding(this);

		// An expandable list is loaded from the saved JSON. Otherwise the list is built directly
		// from the resource arrays and shown at once.
		if (!loadingOrExpanding) {
			this.playlistExpandable = Playlist.hasResources(this, R.array.Radio78959_track_types, R.array.Radio78959_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				// 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, or one day.
				long maxAge = 24 * 60 * 60 * 1000;
				// While track info is shown or being fetched, the load gets a maximum age of 0
				// instead of one day.
				if (this.showingTrackInfo || restoringState) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// The expander takes the files, titles, descriptions and track types, in that
				// order, from the resource arrays.
				Playlist.PlaylistExpander currentPlaylist = new Playlist.PlaylistExpander(this);
				currentPlaylist.key = "Radio78959/radio_playlist_408352_260045_78959";
				Playlist.PlaylistExpander expander = currentPlaylist
						.withResources(
								this,
								R.array.Radio78959_track_files,
								R.array.Radio78959_track_titles,
								R.array.Radio78959_track_descriptions,
								R.array.Radio78959_track_types
						);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				this.playlist = expander.build();
				// refreshList runs before onStart binds the service, so its auto-play step waits
				// for a service that is not there yet.
				this.refreshList();
			}
		} else {
			// With no saved state the flags are recomputed. After recreation they keep their
			// restored values.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.hasResources(this, R.array.Radio78959_track_types, R.array.Radio78959_track_files);
				this.needRefresh = this.playlistExpandable;
			}
			// While an expansion is running the spinner is shown, and PLAYLIST_EXPANDED or an
			// expand error stops it.
			if (Radio78959_PlaylistManager.isExpanding(this)) {
				this.startRefresh();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// WindowManager is cast and used without a null check, and the display is checked before
		// its rotation is read.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks applyTheme for the theme's own text colour.
		int id = -1;
		this.applyTheme(id);
	}

	/**
	 * These are managed dialogs: each is built once here and then reused, and onPrepareDialog
	 * refreshes them on every show. The info dialog's view is kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				Activity activity = this;
				// The layout is inflated without a parent, because the AlertDialog sets it as its
				// content view.
				trackInfoView = LayoutInflater.from(activity).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(activity)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear showingTrackInfo, so a later save does
								// not reopen the dialog with stale text.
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
			case DIALOG_GETTING_INFO:
				// The indeterminate progress dialog stands for a running fetch, and
				// onPrepareDialog starts that fetch.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the running task, drops the pending item and removes
						// the dialog, so a new request rebuilds it. With no task, cancelling
						// leaves the fields untouched.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});
				return dialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The share item is shown as an action with its icon, or removed when shareOption is false.
	 * The refresh item is kept only for expandable lists, and any refresh parked in
	 * progressPending starts once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is promoted to the action bar whenever it exists.
		if (this.shareOption) {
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

		// needRefresh mirrors whether the list can be expanded again, so a fixed list offers no
		// refresh.
		if (this.needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			// startRefresh now finds refreshItem and expands it, which clears progressPending.
			if (progressPending) {
				startRefresh();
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
		AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The running info task is cancelled and the pending item cleared, so no callback can show a
	 * dialog after destruction. audioService is dropped, but unbinding has already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Shuffle items change the mode but leave handled false, so super also receives them. Repeat
	 * items count as handled only when a playlist exists. Refresh saves the scroll position before
	 * expanding, so refreshList can scroll back.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// No toast is shown here, because setShuffle receives a null message.
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffle(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffle(shuffleMode, null);
				break;
			case R.id.repeat_mode_all:
				// Without a playlist the item is not handled and passes to super.
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeat(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeat(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeat(repeatMode, null);
					handled = true;
				}
				break;
			// saveListIndex runs before the refresh, so the scroll position survives the swap to
			// the expanded list.
			case R.id.refresh:
				saveListIndex();
				refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Sharing prefers what the service is playing: its title, unless it equals the
			// no_track text, followed by its URL after a space. Without an active service, the
			// playlist's current item is described by listeningText.
			case R.id.share:
				String track = "";
				if (this.audioService != null && this.audioService.isActive()) {
					String title = audioService.getTitle();
					// Comparing with the no_track string keeps the placeholder title out of the
					// shared text.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						track = getString(R.string.listening_to, title);
					}
					// A URL with no usable title becomes the whole text, without the listening_to
					// wrapper.
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl()) {
						if (track.length() > 0) {
							track += " ";
						}
						track += audioItem.url;
					}
				} else if (this.playlist != null && this.playlist.currentIndex() != -1) {
					// A current index of -1 means no current item, and the text then stays empty.
					track = this.listeningText(this.playlist.getCurrentItem());
				}
				// Empty text falls back to the listening_to resource with the app's label.
				String text = track.length() == 0
						? getString(R.string.listening_to, AppInfo.getLabel(this, appIcon)) : track;
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sharingIntent);
				handled = true;
				break;
			default:
				break;
		}
		// Only unhandled items reach super, and its answer is returned unchanged.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * The scroll position and playback state are saved on every pause, so refreshList can restore
	 * them later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// saveListIndex commits synchronously, so the values are written before the activity can
		// be killed.
		saveListIndex();
		retaining = false;
	}

	/**
	 * The info dialog shows each section only when its text is non-empty, and otherwise hides its
	 * heading, line and text together. The progress dialog starts the fetch that fits the item: a
	 * stream query for live items with a new URL, a tag read from the asset for asset items, and a
	 * stream tag read for other items.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The views are filled only while showingTrackInfo is set. A dialog restored after
				// OK or cancel keeps whatever it last showed.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleText != null) {
							String track_info_title;
							// An empty or null title falls back to the track_has_no_title text.
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								track_info_title = trackInfoTitle;
							} else {
								track_info_title = getString(R.string.track_has_no_title);
							}
							titleText.setText(track_info_title);
						}
						final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						final View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
						// setTrackInfo sets artist, album and year to "", so these sections stay
						// hidden unless restored state brings other values.
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistText != null) {
								artistText.setText(trackInfoArtist);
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
						final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						final View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumText != null) {
								albumText.setText(trackInfoAlbum);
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
						final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						final View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearText != null) {
								yearText.setText(trackInfoYear);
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
						final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastText != null) {
								shoutcastText.setText(trackInfoShoutcast);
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
						final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionText != null) {
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);
								// The scroll view is found only when a description is shown, since
								// only then is there a saved offset to restore.
								final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scroll != null) {
									// The scroll is posted so that it runs after layout. Scrolling
									// before layout would have no height to scroll into.
									scroll.post(new Runnable() {
										                @Override
										                public void run() {
											                scroll.scrollTo(0, trackInfoScrollY);
										                }
									                }
									);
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
				}
				break;
			case DIALOG_GETTING_INFO:
				// A null pending item, for example when the dialog is restored after the fetch was
				// cleared, posts the error runnable instead of fetching.
				final AudioItem item = this.pendingItem;
				// The error is posted rather than run inline, so it runs after the dialog has
				// finished preparing.
				if (item == null) {
					if (handler != null) {
						handler.post(
								new Radio78959TrackInfoErrorRunnable(this)
						);
					}
				} else {
					// Live items are queried by StreamInfoTask2. A URL that isNewUrl rejects skips
					// the network and shows the title with empty station info.
					if (item.type.isLive()) {
						// pendingItem is stored again so a state save during the fetch keeps it.
						if (this.isNewUrl(item.url)) {
							this.pendingItem = item;
							StreamInfoTask2.ResultCallback callback = new Radio78959StreamInfoCallback(this, item);
							StreamInfoTask2 shoutcastTask = new StreamInfoTask2(callback);
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(new String[]{item.url});
						} else {
							// TrackInfo2.empty() makes setTrackInfo leave out the station lines.
							this.onTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						this.pendingItem = item;
						TrackInfoListener infoCallback = new Radio78959TagInfoListener(this, item);
						// Asset items are read from a file descriptor opened in the app's assets.
						// Other items are read by StreamInfoTask from their URL.
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
							trackInfoTask = assetTask;
							try {
								String audioFileName = item.url;
								String audioFolder = playlist != null ? playlist.audioFolder : null;
								String assetFileName;
								// An empty or null folder uses the bare file name. Folder "tracks"
								// and URL "a.mp3" give the asset path "tracks/a.mp3".
								if (audioFolder != null && !"".equals(audioFolder)) {
									assetFileName = audioFolder + "/" + audioFileName;
								} else {
									assetFileName = audioFileName;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetFileName);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								this.pendingItem = null;
								if (handler != null) {
									handler.post(
											new Radio78959BlankTrackInfoRunnable(this, item)
									);
								}
							}
						} else {
							// The task is stored before execute, so cancelling the progress dialog
							// can stop it.
							StreamInfoTask streamTask = new StreamInfoTask(infoCallback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.url});
						}
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each of the three codes sets its sound type for the stored track only when the first result
	 * is granted. A denial does nothing. Other codes go to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSIONS_REQUEST_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSIONS_REQUEST_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result, including codes handled by super.
		permRequest = -1;
		permTrack = -1;
	}

	/**
	 * On return to the stopped screen, an expandable list is brought up to date from the manager's
	 * last status. EXPANDED triggers a fresh expansion, and SAVED reloads the file with the
	 * one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// A list built directly from resources needs no reload, so only expandable lists go
		// through this step.
		if (this.playlistExpandable) {
			AdManager.refresh();
			// Any other status leaves the list as it is.
			PlaylistStatus playlistStatus = Radio78959_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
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

	/**
	 * The flag is set while a configuration change is retaining the activity, and onPause clears
	 * it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Every key written here must match the key onCreate reads, including the "LastBad7Html"
	 * spelling. The dialog's scroll offset is read from the live view only while the info dialog
	 * is showing. Otherwise no offset is written, and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is saved only while a fetch runs, and its presence later makes onCreate
		// load with a maximum age of 0.
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The offset is copied into trackInfoScrollY as well as the bundle, so a dialog prepared
		// again in this instance keeps it.
		if (this.showingTrackInfo) {
			if (this.trackInfoView != null) {
				View v = this.trackInfoView.findViewById(R.id.scrollview);
				if (v != null) {
					this.trackInfoScrollY = v.getScrollY();
					outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * The service is bound with a START intent carrying player type 3. The three receivers are
	 * registered with the local broadcast manager, so they receive only broadcasts from this
	 * process. Each is registered once, because a receiver field stays non-null until onStop
	 * unregisters it.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The player type is reloaded on each start, so a change made on another screen applies
		// here.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// The serviceBinding guard stops a second bind while the first connection is still
		// pending.
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent startIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}

		// The audio receiver handles state, now-playing text, position, track change and error
		// broadcasts.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
			}
		}

		// The playlist receiver handles loaded, not-loaded, saved, expanded and error broadcasts
		// from the manager.
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("net.mivorio.dev260045.app408352.Radio78959.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("net.mivorio.dev260045.app408352.Radio78959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("net.mivorio.dev260045.app408352.Radio78959.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("net.mivorio.dev260045.app408352.Radio78959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("net.mivorio.dev260045.app408352.Radio78959.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// This refresh only does something when a service reference is already set, as after a
		// restart. A first start waits for onServiceConnected.
		this.updatePlaybackUi();
	}

	/**
	 * Work is undone in reverse of onStart. The list is saved, the cache task stops, the service
	 * is unbound, the receivers go away, polling stops, cached views are dropped and the spinner
	 * collapses.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		stopTimeBlink();
		if (playlistExpandable) {
			// The save is skipped while the manager is saving or expanding, since its own result
			// will be the saved list.
			if (!Radio78959_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistState();
			}
		}
		if (this.cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The binding is undone only when the connection completed. A bind that is still pending
		// is not undone here.
		if (this.serviceBound) {
			unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Removing the runnable from timeText stops the one-second position polling.
		if (this.timeText != null) {
			this.timeText.removeCallbacks(this.progressRunnable);
		}

		// Dropping these views makes the next start look them up again.
		this.titleText = null;
		this.seekBar = null;

		this.stopRefresh();
	}

	/**
	 * A swatch of -1 leaves the controls background unchanged, and the text colour always goes to
	 * applyTheme, where -1 again means the theme's colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		// The controls are cast to LinearLayout here, so the music_controls id must name a
		// LinearLayout.
		if (swatch != -1) {
			this.themeSwatch = swatch;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(themeSwatch);
			}
		}

		this.applyTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * On any broadcast this receiver only calls isCacheEnabled.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}
	}

	/**
	 * This receiver turns AudioService broadcasts into UI changes. Every broadcast is ignored
	 * unless the service is playing this screen's list, so another screen's playback never changes
	 * this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// This guard also means audioService is non-null in every branch below.
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, because valueOf throws for
				// any other string.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);

				switch (playbackState) {
					// Preparing shows the new title and the pause button and resets the time to
					// 0:00 before any position arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTitle());
						}
						setPlaybackButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// Playing restarts position polling through updatePlaybackUi and stops any
					// pause blink.
					case Playing:
						isSeekable();
						hasTimer();
						updatePlaybackUi();
						setPlaybackButtons(true);
						stopTimeBlink();
						break;
					// Stopped resets the seek bar and time and clears the title, unless the title
					// is already the no_track text.
					case Stopped:
						resetSeekBar();
						setPlaybackButtons(false);
						stopTimeBlink();
						// A title equal to no_track is left showing, and any other title is
						// cleared.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Paused shows the play button and starts blinking the time until playback
					// resumes or stops.
					case Paused:
						setPlaybackButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}

				// Rows are redrawn after each state change, so per-row play state follows the
				// service.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 and feeds both the seek bar and the
					// formatted time.
					int duration = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
					int toSet = duration;
					seekBar.setProgress(toSet);
					String s = TimeFormatter.format(duration);
					setTimeText(s);
				} else {
					hasTimer();
					int duration = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
					String s = TimeFormatter.format(duration);
					setTimeText(s);
				}
			} else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlaying();
				String trackTitle = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
				// Empty or missing now-playing text becomes the no_track text.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					String noTrackString = getString(R.string.no_track);
					if (statusText != null && !statusText.equals(noTrackString)) {
						trackTitle = "";
					}
				}
				setTrackTitle(trackTitle);
			} else if ("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action)) {
				// An error message replaces the title, and a null message leaves the title as it
				// was.
				String message = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * In the background, this task reconciles the cache service's records for each playlist URL
	 * with the files on disk and with the service's current item. It returns true when any record
	 * changed, so onPostExecute redraws the rows.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		/**
		 * The owner must be set before execute, because doInBackground reads it without a null
		 * check.
		 */
		Radio78959 owner;

		@Override
		protected final Object doInBackground(Object[] p1) {
			// propagate becomes true whenever a flag or status is written, and becomes the task's
			// Boolean result.
			boolean propagate = false;

			// Without a playlist or a cache service there is nothing to reconcile, and false is
			// returned.
			if (owner.playlist != null && owner.audioCacheService != null) {
				// A file counts as present only when CacheSettings.isCacheEnabled() is true and
				// isCached finds it.
				boolean onWifi = CacheSettings.isCacheEnabled();
				boolean auto_download = CacheSettings.isAutoDownloadEnabled();
				int size;
				AudioItem audioItem;
				String url;
				boolean stopped;
				// With a service, playing and paused states are also synced for the service's
				// current item. Without one, only the file flags are checked.
				if (owner.audioService != null) {
					boolean sameList = owner.playlist.sameAs(owner.audioService.getPlaylist());
					// The AudioItem.empty() placeholder matches no real item when the service
					// plays another list, so the match flag stays false for every row.
					AudioItem current = AudioItem.empty();
					if (sameList) {
						current = owner.audioService.getCurrentItem();
					}
					size = owner.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							url = audioItem.url;
							// The variable stopped is true when this row is the service's current
							// item.
							stopped = audioItem.sameAs(current);
							// Only URLs the cache service reports as downloaded are checked
							// against the disk.
							if (owner.audioCacheService.isDownloaded(url)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									// PINNED
									boolean has_file = false;
									// A pinned record keeps its flag only when its file is
									// present. Otherwise the flag is cleared.
									if (onWifi && owner.isCached(cacheItem.fileName)) {
										has_file = true;
									}
									// When the file is missing, the cached flag is cleared.
									if (!has_file) {
										owner.audioCacheService.setItemFlag(url, false);
										propagate = true;
									}
								} else {
									CacheItem.CacheState itemState = cacheItem.state;
									// An unpinned DOWNLOADED record becomes pinned when its file
									// exists, or is reset to NONE when it does not. Either way the
									// rows need a redraw.
									if (itemState == CacheItem.CacheState.DOWNLOADED) {
										boolean has_file = false;
										if (onWifi && owner.isCached(cacheItem.fileName)) {
											has_file = true;
										}
										if (has_file) {
											owner.audioCacheService.setItemFlag(url, true);
										} else {
											owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}
										propagate = true;
									}
								}
								CacheItem.CacheState itemState = cacheItem.state;

								// A QUEUED item starts downloading when auto-download is on and
								// the item is downloadable and not live.
								if (auto_download && itemState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
										owner.audioCacheService.downloadFile(audioItem.url);
									}
								} else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!sameList || !stopped)) {
									owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									propagate = true;
								}
							}
							// The current item gets STREAMING or PLAYING while the service plays,
							// or PAUSED while it is paused. Any other service state writes
							// nothing.
							if (sameList && stopped) {
								CacheItem.CacheState toSet = CacheItem.CacheState.NONE;
								boolean set = false;
								// isStreaming picks STREAMING over PLAYING for an item that is
								// playing.
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										toSet = CacheItem.CacheState.STREAMING;
									} else {
										toSet = CacheItem.CacheState.PLAYING;
									}
									set = true;
								} else if (owner.audioService.isPaused()) {
									toSet = CacheItem.CacheState.PAUSED;
									set = true;
								}
								if (set) {
									owner.audioCacheService.setItemStatus(url, toSet);
									propagate = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file flags are reconciled, using the same rules
					// as the branch above.
					size = owner.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							url = audioItem.url;
							if (owner.audioCacheService.isDownloaded(url)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									boolean has_file = false;
									if (onWifi && owner.isCached(cacheItem.fileName)) {
										has_file = true;
									}
									if (has_file) {
										// all is good with this item
									} else {
										owner.audioCacheService.setItemFlag(url, false);
										propagate = true;
									}
								} else {
									CacheItem.CacheState itemState = cacheItem.state;
									if (itemState == CacheItem.CacheState.DOWNLOADED) {
										boolean has_file = false;
										if (onWifi && owner.isCached(cacheItem.fileName)) {
											has_file = true;
										}
										if (has_file) {
											owner.audioCacheService.setItemFlag(url, true);
										} else {
											owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}
										propagate = true;
									} else {
										// all is good with this item
									}
								}
							}
						}
					}
				}

			} else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}
			// The result is boxed as Boolean so that onPostExecute can unbox it.
			return new Boolean(propagate);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The rows are redrawn only when the task was not cancelled and something changed.
		 */
		@Override
		protected final void onPostExecute(Object p1) {
			Boolean cached = (Boolean) p1;
			// The cast and unboxing need the Boolean that doInBackground always returns.
			if (!isCancelled() && cached) {
				if (owner.recycler != null) {
					RecyclerView.Adapter adapter = owner.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * This receiver applies the manager's results. A loaded or expanded list replaces the screen's
	 * list, keeps the previous repeat and shuffle modes and is synced into the service. A list
	 * that fails to load is rebuilt by expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// A loaded list is also saved back and refreshes the playback UI. An expanded list
			// does neither.
			if ("net.mivorio.dev260045.app408352.Radio78959.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playingThis = false;
				// playingThis is decided before the list is replaced. It is true when the service
				// has no list or holds one sameAs the old list, and it is never true without a
				// service.
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.sameAs(Radio78959.this.playlist)) {
						playingThis = true;
					}
				}
				// The modes are read before the swap, so they come from the previous list, or from
				// the service or the defaults when there was none.
				Playlist.RepeatMode repeatMode = Radio78959.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Radio78959.this.getShuffleMode();
				Playlist loaded = Radio78959_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					Radio78959.this.playlist = loaded;
					// The loaded list takes this screen's repeat and shuffle modes, from
					// getRepeatMode and getShuffleMode.
					Radio78959.this.playlist.repeatMode = repeatMode;
					Radio78959.this.playlist.shuffleMode = shuffleMode;
					// syncPlaylist keeps the service's current track at its place in the new list,
					// before the rows are redrawn.
					Radio78959.this.syncPlaylist(Radio78959.this.playlist);
					Radio78959.this.refreshList();
					Radio78959.this.savePlaylistState();
					// Handing the list over again only matters when syncPlaylist returned early,
					// which happens when the service list is neither equal nor sameAs the new one.
					if (playingThis) {
						Radio78959.this.audioService.setPlaylist(Radio78959.this.playlist);
						Radio78959.this.audioService.playerType = 3;
					}
					isSeekable();
					hasTimer();
					Radio78959.this.updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						Radio78959.this.startTimeBlink();
					}
					isCacheEnabled();
				}
			} else if ("net.mivorio.dev260045.app408352.Radio78959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load rebuilds the list from the resources by expansion.
				Radio78959.this.refreshPlaylist();
			} else if ("net.mivorio.dev260045.app408352.Radio78959.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// These steps match the loaded case, except that no save or playback refresh
				// follows.
				boolean playingThis = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.sameAs(Radio78959.this.playlist)) {
						playingThis = true;
					}
				}
				Playlist.RepeatMode repeatMode = Radio78959.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Radio78959.this.getShuffleMode();
				Playlist expanded = Radio78959_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					Radio78959.this.playlist = expanded;
					Radio78959.this.playlist.repeatMode = repeatMode;
					Radio78959.this.playlist.shuffleMode = shuffleMode;
					Radio78959.this.syncPlaylist(Radio78959.this.playlist);
					Radio78959.this.refreshList();
					if (playingThis) {
						Radio78959.this.audioService.setPlaylist(Radio78959.this.playlist);
						Radio78959.this.audioService.playerType = 3;
					}
					isCacheEnabled();
				}
				// The spinner stops even when the manager returned no list.
				Radio78959.this.stopRefresh();
			} else if ("net.mivorio.dev260045.app408352.Radio78959.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.mivorio.dev260045.app408352.Radio78959.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant, because valueOf throws for
				// any other string.
				String statusText = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// Only ERROR_EXPANDING needs action, since an expansion is the only one with a
					// spinner to stop.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Radio78959.this.stopRefresh();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

}
