/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService. The
 * playlist is either built in place from array resources or, when it can be expanded, loaded,
 * expanded and saved by the Radio78960_PlaylistManager service, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds the audio service and registers the
 * receivers, and onStop reverses both and saves the playlist. AudioServiceReceiver turns service
 * broadcasts into button, title and time updates. Context-menu actions set sounds (with
 * write-settings and storage permission steps), share, show track-info dialogs and manage cached
 * downloads. Most actions depend on the shared playlist and audioService fields and on
 * isPlayingThisPlaylist.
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
 * Full featured audio player
 */
public class Radio78960 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about the "material" parent.
	 */
	static private MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Obtained in onCreate. All three receivers are registered on it in onStart, so onStart
	 * depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;
	/* Audio state */
	private AudioService audioService;
	/**
	 * Assigned only when cacheServiceConnection connects. Every caller checks it for null and,
	 * when it is missing, starts AudioCacheService with an explicit intent instead.
	 */
	private AudioCacheService cacheService;
	/**
	 * Background reconciliation of cache records; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * The metadata task started by dialog 3. It is cancelled from the progress dialog's cancel
	 * listener and from onDestroy, and showTrackInfo clears it when results arrive.
	 */
	TrackInfoTask trackInfoTaskRef;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo, and it is passed to
	 * AppInfo.getName for share text.
	 */
	int themeColor = -1;
	private int toolbarColor;
	/**
	 * Sound action waiting for permissions: 1 ringtone, 2 notification, 3 alarm, -1 none. The same
	 * value is used as the permission request code, so onRequestPermissionsResult can map the
	 * answer back to the action.
	 */
	private int pendingType = -1;
	/**
	 * Playlist index that goes with pendingType; -1 when nothing is pending. Every path that ends
	 * or abandons a request resets both fields together.
	 */
	private int pendingPosition = -1;
	/** Player mode obtained from preferences */
	private PlayerType playerMode = PlayerType.STREAM;
	// Views
	private TextView trackTitleView,
			currentTimeView;
	/**
	 * Together with serviceBound this stops onStart from binding twice while a bind is still in
	 * flight; onStop clears both after unbinding.
	 */
	private boolean serviceStarting = false;
	private boolean serviceBound = false;

	/**
	 * The list shown by the adapter. When the service already holds an equivalent playlist, the
	 * service's instance replaces this one so that both share the current index and player state.
	 */
	private Playlist playlist;
	private CacheLoader cacheLoader;
	private ImageButton playButton, pauseButton, stopButton;
	private SeekBar seekBar;
	private boolean cacheBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Created on the main thread when the activity is built, so runnables posted from task
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/* Get track info */
	private View trackInfoView;
	/**
	 * Values shown by dialog 2. They are written into the saved-instance bundle and read back in
	 * onCreate, so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched. A non-null value is saved as "GettingTrackInfo", which
	 * lets onCreate tell that a fetch was in progress.
	 */
	AudioItem pendingItem;
	/**
	 * Refresh menu item, kept so its action view can be expanded or collapsed as progress. It is
	 * null before the menu exists and when refresh is removed.
	 */
	private MenuItem refreshItem;

	/** Play button icon color filter */
	private int iconColor = 0xDFFFFFFF;
	/** Text color */
	private int textColor = 0xDFFFFFFF;

	/**
	 * Gate both the context-menu entries and their handlers. As set here, only share is available.
	 */
	private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false, shareEnabled = true;

	private boolean showShareAction = true;

	/**
	 * Rotation of the default display, captured once in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the age limit in
	 * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the not-loaded case falls through to expandPlaylist.
	 */
	private void loadPlaylist(long maxFileAgeMillis) {
		Intent intent = new Intent(
				"net.mivorio.dev260045.app408352.Radio78960.PlaylistManager.action.LOAD", null,
				this, Radio78960_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME",
				"Radio78960_playlist.json");
		intent.putExtra(
				"net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxFileAgeMillis);
		startService(intent);
	}

	/**
	 * Applies the shuffle mode to the activity's playlist and to the service's playlist, which may
	 * be a different object, then stores the enum name under PLAYLIST_MODE, where getPlaybackMode
	 * reads it first.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
		}

		Playlist currentPlaylist;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		} else {
			currentPlaylist = null;
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = playlistMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", playlistMode.name());
				// commit writes synchronously, so a getPlaybackMode call made right after this
				// sees the new value.
				edit.commit();
			}
		}

		// Menu selections pass null here, so only the toggle buttons show a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, but the service is updated through its setRepeatMode
	 * method, and the name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Builds share text from an item's tags. Title "Song" with album "A", no artist and year
	 * "1999" gives "Song (A, 1999)", and a web URI is appended after a space. With no title the
	 * URI alone is used. The text is always wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				nowPlaying = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				// Each part counts only when non-null and non-empty, and commas are added only
				// between parts that are present.
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying = nowPlaying + " (";
					if (hasAlbum) {
						nowPlaying = nowPlaying + album;
					}

					if (hasArtist) {
						if (hasAlbum) {
							nowPlaying = nowPlaying + ", ";
						}
						nowPlaying = nowPlaying + artist;
					}

					if (hasYear) {
						if (hasAlbum || hasArtist) {
							nowPlaying = nowPlaying + ", ";
						}
						nowPlaying = nowPlaying + year;
					}

					nowPlaying = nowPlaying + ")";
				}

				if (item.hasWebUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying = nowPlaying + " ";
					}
					nowPlaying = nowPlaying + item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Records the pending action, then makes sure external-storage write permission is held before
	 * calling setAsSound. If it is missing, it shows a rationale first when the platform asks for
	 * one and then requests it with type as the request code; otherwise it requests it directly.
	 * With the permission already granted it dispatches at once and clears the pending state.
	 */
	private void setSoundWithPermission(int type, int position) {
		pendingType = type;
		pendingPosition = position;
		// Check for write external storage permission
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Can we skip optional rationale dialog?
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showRationaleDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The positive button asks for the permission; the negative button
								// or any other dismissal abandons the pending action.
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Radio78960.this,
													new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingType = -1;
									pendingPosition = -1;
									break;

								default:
									pendingType = -1;
									pendingPosition = -1;
									break;

								}
							}
						}, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingPosition = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(
								Radio78960.this,
								new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
								type);
			}

		} else {
			// Maps the pending type to the RingtoneManager constant that setAsSound and
			// getSoundTypeName expect; any other value does nothing.
			switch (type) {
			case 1:
				setAsSound(position, android.media.RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(position,
						android.media.RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(position, android.media.RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * The same click listener handles both buttons and tells them apart by the which argument;
	 * cancelling by back or outside touch goes to the cancel listener.
	 */
	private void showRationaleDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Reuses one Toast, so rapid mode toggles replace the visible text instead of queueing
	 * separate toasts.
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
	 * Hands a newly loaded or expanded playlist to the service while keeping its selection. If the
	 * service's playlist is not the activity's field and is not equivalent to the new list, the
	 * method returns and the service keeps its own list. Otherwise it keeps the service's index
	 * when that slot still holds the playing item, or finds the playing item in the new list. For
	 * example, a service at index 4 playing X, with X at index 6 in the new list, gives index 6.
	 */
	private void syncWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				if (!currentPlaylist.equals(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Keep the track the service is playing selected in the new playlist
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								// Falls back to a URI match when the item-level search finds
								// nothing, for example when the reloaded item differs from the
								// playing one in some field but points to the same stream.
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 from both searches fails this check, so the new list keeps
					// whatever current index it already had.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Carries the service's playback state onto the new list so that rows and saved
				// state reflect what is actually playing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			// Every request from this activity tags the service with player type 3.
			audioService.playerType = 3;
		}
	}

	/**
	 * Stores the text in statusText so onSaveInstanceState can keep it. The view is looked up
	 * again when needed because onStop and playTrack clear the cached reference.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * If the menu is not inflated yet, it only records the request; onCreateOptionsMenu then sees
	 * the flag and starts the progress, and the flag is also saved across recreation.
	 */
	private void showRefreshProgress() {
		boolean startWhenReady;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startWhenReady = false;
		} else {
			startWhenReady = true;
		}
		startProgressWhenReady = startWhenReady;
	}

	/**
	 * Also clears the deferred flag, so a menu created later does not start progress that has
	 * already ended.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio78960_activity_title);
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
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The string argument is passed as-is to the shared ParentChecker.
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1) {
					setSoundWithPermission(pendingType, pendingPosition);
				}
			} else {
				pendingType = -1;
				pendingPosition = -1;
			}
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The playlist is set on the service before the play intent is sent, because
					// the intent carries only an index into that list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra(
							"net.mivorio.dev260045.app408352.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(
							"net.mivorio.dev260045.app408352.extra.PLAYER_TYPE",
							3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggle shuffle off -> on -> off
				if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Toggle repeat off -> single -> all -> off

				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();
		// An id of -1 does not come from this activity's position-carrying items, so it is left to
		// super.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case 1:
			if (ringtoneEnabled) {
				// Settings write access is checked first; setSoundWithPermission then deals with
				// storage permission. Without access, the pending action is resumed from
				// onActivityResult.
				if (canWriteSettings()) {
					setSoundWithPermission(1, position);
				} else {
					requestWriteSettingsForType(1, position);
				}
			}
			return true;

		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(2, position);
				} else {
					requestWriteSettingsForType(2, position);
				}
			}
			return true;

		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(3, position);
				} else {
					requestWriteSettingsForType(3, position);
				}
			}
			return true;

		case 4: {
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String msg = getNowPlayingText(audioItem);
						// getNowPlayingText always returns formatted text, so in practice this
						// fallback to the app name is skipped.
						if (msg.length() == 0) {
							msg = getString(R.string.listening_to,
									AppInfo.getName(this, themeColor));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, msg);
					} else {
						Toast toast = Toast.makeText(this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG);
					toast.show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
		}
			return true;

		case 6: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.source.isStream();
					// Dialog 3 does no fetching itself: its onPrepareDialog reads pendingItem and
					// starts the matching info task, so pendingItem must be set before showDialog.
					pendingItem = audioItem;
					showDialog(3);
				}
			}
		}
			return true;

		case 11: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				// Only downloadable, non-stream items can be cached; other items in this group do
				// nothing.
				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.source.isStream()) {
					// A fresh request code per PendingIntent keeps this play intent and the load
					// intent below from matching earlier PendingIntents and being reused with
					// their old extras.
					int id = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;

					// Targets AudioService directly rather than through a bound instance, so the
					// cache service can start playback after the download even if this activity is
					// gone.
					Intent playIntent = new Intent(
							"net.mivorio.dev260045.app408352.audio.action.PLAY", null, this,
							AudioService.class);
					playIntent.putExtra(
							"net.mivorio.dev260045.app408352.extra.TRACK_INDEX",
							position);
					playIntent.putExtra(
							"net.mivorio.dev260045.app408352.extra.PLAYER_TYPE",
							3);

					if (currentPlaylist != null) {
						playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					playIntent.putExtra(
							"net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX",
							Radio78960_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty()) {
						playIntent.putExtra(
								"net.mivorio.dev260045.app408352.extra.TITLE", title);
					}
					// Passed to the audio service as a PendingIntent, so it can have the playlist
					// manager reload the saved JSON playlist when it needs it.
					Intent loadIntent = Radio78960_PlaylistManager
							.createLoadIntent(this, "Radio78960_playlist.json");
					playIntent.putExtra(
							"net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(),
									loadIntent, 0));
					// Use a pending intent to start audio once the file is cached
					PendingIntent playPendingIntent = PendingIntent
							.getService(this, id, playIntent, 0);

					if (playPendingIntent == null) {
						Toast toast = Toast.makeText(this,
								R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
						toast.show();
						return true;
					}

					// Bound instance when available; otherwise the same download, with autoplay
					// and the play PendingIntent, is requested by intent.
					if (cacheService != null) {
						cacheService.download(audioItem.uri,
								false, true, playPendingIntent);
					} else {
						Intent intent = new Intent(
								"net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI",
								audioItem.uri);
						intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
						intent.putExtra(
								"net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT",
								playPendingIntent);
						startService(intent);
					}

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
		}
			return true;

		case 12: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.source.isStream()) {
					if (cacheService != null) {
						// Same download without autoplay; the fallback intent sets AUTOPLAY to
						// false for the same effect.
						cacheService.downloadFile(audioItem.uri);
					} else {
						Intent intent = new Intent(
								"net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"net.mivorio.dev260045.app408352.extra.FROM_URI",
								audioItem.uri);
						intent.putExtra(
								"net.mivorio.dev260045.app408352.extra.AUTOPLAY",
								false);
						startService(intent);
					}
				}
			}
		}
			return true;

		case 13: {
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
		}
			return true;

		case 14:
		case 15:
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
			return true;

		case 16:
			// Pause, stop and rewind act only when the chosen row is the current track of a
			// playlist the service also holds; other rows are ignored.
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					// Autostart is turned off before the pause is sent, so the service does not
					// restart playback by itself afterwards.
					audioService.setAutoStart(false);
					Intent intent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			return true;

		case 17:
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			return true;

		case 18: {
			if (audioService != null && playlist != null) {
				boolean isNeedToRefreshList = false;
				// For the current track, playback position and cached progress are both reset; for
				// any other row, only the cached progress goes back to 0 when the cache service is
				// bound.
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.resetPosition();

					if (cacheService != null) {
						// set progress to 0%
						cacheService.setProgress(playlist.getUri(position), 0);
					}

					isNeedToRefreshList = true;
				} else if (cacheService != null) {
					// set progress to 0%
					cacheService.setProgress(playlist.getUri(position), 0);
					isNeedToRefreshList = true;
				}

				if (isNeedToRefreshList) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
			return true;

		case 19: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteDownload(audioItem.uri);
					} else {
						Intent intent = new Intent(
								"net.mivorio.dev260045.app408352.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"net.mivorio.dev260045.app408352.extra.FROM_URI",
								audioItem.uri);
						startService(intent);
					}
				}
			}
		}
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio78960_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The stub's layout is replaced, so the controls come from radio_controls rather than
			// the layout's default.
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			// onToolbarSwatchReady looks up R.id.music_controls after inflation.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The fixed-size hint lets RecyclerView skip relayout of itself when adapter contents
		// change.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only resolved once per instance; a value already set is kept.
		if (themeColor == -1) {
			themeColor = AppInfo.getThemeColor(this);
		}

		boolean gettingTrackInfo = false;
		// Keys must match those written in onSaveInstanceState; missing keys read as false, null
		// or 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState
					.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState
					.getString("StatusText");
			// Written through setTrackTitle so the restored text reaches the title view as well as
			// the field.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A positive track index requests autoplay once the service connects or the list is
			// refreshed; -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirstTime = false;

		// When the manager is idle, an expandable list is loaded from its saved file, while a
		// fixed list is built here from the track arrays and shown at once. When a load is already
		// running (for example after recreation during a load), only the flags are set up and the
		// receiver completes the work.
		if (!Radio78960_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist
					.isExpandable(
							this,
							R.array.Radio78960_track_types,
							R.array.Radio78960_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// After a restore of the track info dialog, load the cached
				// playlist regardless of its age.
				boolean restart = showingTrackInfo || gettingTrackInfo;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day; the restore case passes 0 instead.
				long maxAge = (restart ? 0 : 86400000L);
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				// Same asset path and settings that expandPlaylist uses, so both build paths give
				// equivalent playlists.
				expander.path = "Radio78960/radio_playlist_408352_260045_78960";
				expander = expander.addTracks(this,
						R.array.Radio78960_track_files,
						R.array.Radio78960_track_titles,
						R.array.Radio78960_track_descriptions,
						R.array.Radio78960_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaybackMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
						.isExpandable(
								this,
								R.array.Radio78960_track_types,
								R.array.Radio78960_track_files);
				// Recomputed only on a fresh start; after recreation the saved flags from the
				// bundle stay in force.
				needRefreshAction = playlistExpandable;
			}

			if (Radio78960_PlaylistManager.isExpanding(this)) {
				// Ongoing expansion. Show progress indicator. Receiver will
				// finish list loading when expansion done
				showRefreshProgress();
			}
		}

		// Hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyColorTheme take the text color from the toolbar theme attribute.
		applyColorTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(
					this)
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
					}).create();

		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling aborts the running task and forgets the item, so
					// onSaveInstanceState does not record a fetch in progress; removeDialog drops
					// the cached dialog instance.
					if (trackInfoTaskRef != null) {
						trackInfoTaskRef.cancel(true);
						trackInfoTaskRef = null;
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
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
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

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// Show refresh indicator if returning from previous activity before
			// expansion completes
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			// Delete refresh option if refresh not supported
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Delegates to the base class's three-argument overload with the already-inflated menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTaskRef != null) {
			trackInfoTaskRef.cancel(true);
			trackInfoTaskRef = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast toast = Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG);
			toast.show();
			handled = true;
			break;

		case R.id.repeat_mode_off:
		case R.id.repeat_mode_single:
		case R.id.repeat_mode_all:
			if (playlist != null) {
				// Maps each of the three repeat menu ids to its mode, with OFF for the remaining
				// id; repeat selections are ignored without a playlist.
				Playlist.RepeatMode repeatMode = item.getItemId() == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK
						: item.getItemId() == R.id.repeat_mode_all ? Playlist.RepeatMode.ALL_TRACKS
								: Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case R.id.shuffle_mode_off:
		case R.id.shuffle_mode_on:
			Playlist.ShuffleMode shuffleMode = item.getItemId() == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE
					: Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(shuffleMode, null);
			break;

		case R.id.refresh:
			// The list position is stored first, so refreshList can scroll back to it when the
			// expanded list arrives.
			saveListPosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;

		case R.id.share: {
			String nowPlaying = "";
			// The service's now-playing text is preferred, unless it is the no_track placeholder;
			// the current item's web URI is appended after a space. Without a service track, the
			// playlist's current item is used, and as a last resort the app name.
			if (audioService != null && audioService.hasTrack()) {
				String text = audioService.getNowPlayingText();
				if (text != null && text.length() > 0
						&& !text.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, text);
				}

				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.hasWebUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying = nowPlaying + " ";
					}

					nowPlaying = nowPlaying + item2.uri;
				}
			} else if (playlist != null
					&& playlist.getCurrentIndex() != -1) {
				nowPlaying = getNowPlayingText(playlist.getCurrentItem());
			}

			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to,
						AppInfo.getName(this, themeColor));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);
		}
			handled = true;
			break;

		case R.id.stop: {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		}
			handled = true;
			break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView text = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (text != null) {
					text.setText(trackInfoTitle != null
							&& trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView
						.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView
						.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// Restore scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so it runs after the dialog has laid out its content;
							// scrolling before layout would have no content height to scroll
							// within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
			break;

		case 3:
			// Picks the task by item kind. For streams, server metadata is fetched with
			// StreamInfoTask2, unless the URI equals lastBadHtml, in which case empty info is
			// shown right away. Assets are read through an AssetFileDescriptor, and any other item
			// through StreamInfoTask.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.source.isStream()) {
					if (differsFromLastHtml(item.uri)) {
						this.pendingItem = item;
						StreamInfoTask2.ResultCallback callback = new Radio78960StreamInfoCallback(this, item);

						StreamInfoTask2 trackInfoTask = new StreamInfoTask2(callback);
						trackInfoTaskRef = trackInfoTask;
						trackInfoTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					this.pendingItem = item;
					TrackInfoListener callback = new Radio78960TagInfoListener(this, item);

					if (item.isAsset()) {
						AssetInfoTask infoTask = new AssetInfoTask(callback);
						trackInfoTaskRef = infoTask;
						try {
							String uri2 = item.uri;
							// Folder "radio" with URI "a.mp3" opens "radio/a.mp3"; a null or empty
							// folder uses the URI unchanged.
							String playlistDir = playlist != null ? playlist.folder : null;
							String path = playlistDir != null && !"".equals(playlistDir)
									? playlistDir + "/" + uri2 : uri2;
							infoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTaskRef = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Radio78960BlankTrackInfoRunnable(this, item));
							}
						}
					} else {
						StreamInfoTask trackInfoTask2 = new StreamInfoTask(callback);
						trackInfoTaskRef = trackInfoTask2;
						trackInfoTask2.execute(new String[] { item.uri });
					}
				}
			} else {
				// Without a pending item, for example when the progress dialog is restored after
				// its item was cleared, an error runnable is posted.
				if (handler != null) {
					handler.post(new Radio78960TrackInfoErrorRunnable(this));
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
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted, so write ringtone file
				setAsSound(pendingPosition, android.media.RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted, so write notification sound file
				setAsSound(pendingPosition, android.media.RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case 3: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted, so write alarm sound file
				setAsSound(pendingPosition, android.media.RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}

		pendingType = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refreshAds();

			// Get current status in case it changed while we were in the
			// background
			PlaylistStatus status = Radio78960_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// 1 day max age
				loadPlaylist(86400000L);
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

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent(
					"net.mivorio.dev260045.app408352.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra(
					"net.mivorio.dev260045.app408352.extra.PLAYER_TYPE",
					3);
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Listen for service intents
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
			intentFilter
					.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						intentFilter);
			}
		}

		// Listen for ringtone service intents
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
						intentFilter);
			}
		}

		// Listen for manager intents
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"net.mivorio.dev260045.app408352.Radio78960.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("net.mivorio.dev260045.app408352.Radio78960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78960.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78960.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78960.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
						intentFilter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

		if (playlistExpandable
				&& !Radio78960_PlaylistManager
						.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int bkColor, int textColor) {
		if (bkColor != -1) {
			toolbarColor = bkColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The manager takes the playlist from the static setCurrentPlaylist slot, not from the intent,
	 * so that slot has to be filled before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"net.mivorio.dev260045.app408352.Radio78960.PlaylistManager.action.SAVE", null,
				this, Radio78960_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME",
				"Radio78960_playlist.json");
		Radio78960_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Seeds the manager with a track-less playlist carrying path, modes and owner, and passes the
	 * resource ids of the track arrays so the service can add the tracks itself.
	 * SAVE_AFTER_EXPANDING asks it to write the file too. Progress runs until PLAYLIST_EXPANDED or
	 * an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"net.mivorio.dev260045.app408352.Radio78960.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Radio78960_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio78960/radio_playlist_408352_260045_78960";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio78960_PlaylistManager
				.setCurrentPlaylist(expander.build());

		intent.putExtra(
				"net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio78960_track_files);
		intent.putExtra(
				"net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio78960_track_titles);
		intent.putExtra(
				"net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio78960_track_descriptions);
		intent.putExtra(
				"net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio78960_track_types);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME",
				"Radio78960_playlist.json");
		intent.putExtra(
				"net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; neither branch changes
	 * any activity state.
	 */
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
	 * Applies playlist manager results. LOADED and EXPANDED install the new list, keep the old
	 * repeat mode and the stored shuffle mode, sync it with the service and redisplay it.
	 * NOT_LOADED starts an expansion. An ERROR with status ERROR_EXPANDING ends the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean useNewPlaylist = false;

			if ("net.mivorio.dev260045.app408352.Radio78960.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Decided before playlist is replaced, so the comparison uses the list that was
				// displayed until now.
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					useNewPlaylist = true;
				}
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist loadedPlaylist = Radio78960_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshList();
					// Writes the freshly loaded list back through the manager.
					savePlaylist();
					if (useNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// If the service is paused on this list, the blinking time shows that playback
					// is paused.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
				return;
			}

			if ("net.mivorio.dev260045.app408352.Radio78960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
				return;
			}

			if ("net.mivorio.dev260045.app408352.Radio78960.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					useNewPlaylist = true;
				}
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist expandedPlaylist = Radio78960_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshList();
					if (useNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshProgress();
				return;
			}

			if (!"net.mivorio.dev260045.app408352.Radio78960.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "net.mivorio.dev260045.app408352.Radio78960.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				String status = intent
						.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must be a PlaylistStatus constant name, because valueOf
					// rejects any other text.
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						stopRefreshProgress();
						return;

					default:
						return;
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
	 * Drops every broadcast while the service plays a different playlist. STATE_CHANGED switches
	 * buttons, seek bar, time and title according to the new state and then redraws the rows.
	 * POSITION_CHANGED moves the seek bar and time, NOW_PLAYING_TEXT_CHANGED updates the title,
	 * and ERROR shows the message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Ignore messages from other playlists
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED"
					.equals(action)) {
				String state = intent
						.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
				intent.getIntExtra(
						"net.mivorio.dev260045.app408352.extra.PLAYER_TYPE",
						0);
				// The STATE extra must name an AudioService.PlaybackState constant for valueOf to
				// succeed.
				AudioService.PlaybackState playerState = AudioService.PlaybackState
						.valueOf(state);
				switch (playerState) {
				case Paused:
					// Paused shows the play button and blinks the time; the other states stop the
					// blinking and make sure the time is visible.
					updatePlayButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;

				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayButtons(true);

					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Playing:
					updatePlaybackUi();
					updatePlayButtons(true);

					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				case Stopped:
					// Looked up here because onStop clears the field; setting progress to 0 sends
					// the thumb back to the start.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayButtons(false);

					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// If we are still showing a track title, clear it.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				default:
					break;
				}

				// Rows draw per-track playback state, so every state change redraws the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					int progress = intent
							.getIntExtra(
									"net.mivorio.dev260045.app408352.extra.SEEK_POSITION",
									0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				} else {
					int progress = intent
							.getIntExtra(
									"net.mivorio.dev260045.app408352.extra.SEEK_POSITION",
									0);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
				return;
			}

			if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. While the service is stopped, new
				// text replaces a real title with an empty string rather than showing it.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
				return;
			}

			if ("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}

			if ("net.mivorio.dev260045.app408352.broadcast.ERROR"
					.equals(action)) {
				String errorMessage = intent
						.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
				return;
			}
		}
	}

	/**
	 * Reconciles cache records with the files on disk and with playback, in the background.
	 * onPostExecute redraws the list when doInBackground reports a change.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio78960 activity;

		@Override
		protected final void onCancelled() {
			return;
		}

		@Override
		protected final Object doInBackground(Object... args) {
			// With the audio service present, each item's record is first checked against disk,
			// then queued downloads are started and playing marks on non-current items are set to
			// STOPPED, and finally the current item gets STREAMING, PLAYING or PAUSED. Without the
			// service only the disk check runs. The loops check isCancelled between items.
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean autoCache = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, the comparison is made against an empty
					// item.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;

							boolean isCurrent = item.isSameAs(currentItem);

							if (activity.cacheService.hasItem(fromUri)) {
								CacheItem cacheItem = activity.cacheService
										.getItem(fromUri);

								// First check whether cached files still exist
								if (cacheItem.cached) {
									// Existence also requires auto-caching to be on, so with
									// caching disabled every cached record is treated as missing
									// and loses its cached flag.
									boolean exists = autoCache
											&& activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(
													activity.cacheService.getCachePath(cacheItem.fileName))
													.exists();

									if (!exists) {
										activity.cacheService.setItemFlag(
												fromUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = autoCache
											&& activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(
													activity.cacheService.getCachePath(cacheItem.fileName))
													.exists();

									if (exists) {
										activity.cacheService.setItemFlag(
												fromUri, true);
									} else {
										activity.cacheService.setItemStatus(
												fromUri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								// Then start queued downloads or stop items
								// that are no longer playing
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading only with auto-download on, and
								// only when they are downloadable non-streams.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isStream()) {
										activity.cacheService
												.downloadFile(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrent)) {
									activity.cacheService.setItemStatus(
											fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							if (playingThisPlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING;
								} else {
									// A current item that is neither playing nor paused keeps its
									// state, and the loop moves on to the next item.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}

								activity.cacheService.setItemStatus(
										fromUri, newState);
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (activity.cacheService.hasItem(fromUri)) {
								CacheItem cacheItem = activity.cacheService
										.getItem(fromUri);

								if (cacheItem.cached) {
									boolean exists = autoCache
											&& activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(
													activity.cacheService.getCachePath(cacheItem.fileName))
													.exists();

									if (exists) {
										continue;
									}

									activity.cacheService.setItemFlag(
											fromUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									boolean exists = autoCache
											&& activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(
													activity.cacheService.getCachePath(cacheItem.fileName))
													.exists();

									if (exists) {
										activity.cacheService.setItemFlag(
												fromUri, true);
									} else {
										activity.cacheService.setItemStatus(
												fromUri, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean comes from doInBackground; a cancelled task skips the redraw.
			Boolean flag = (Boolean) result;
			if (isCancelled()) {
				return;
			}

			if (flag.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * On connection it takes the service instance from the binder, refreshes the controls and
	 * blinks if paused on this list. If the service already holds an equivalent non-empty list,
	 * the activity and adapter adopt the service's instance; otherwise the activity's list is
	 * handed to the service. A requested autoplay track then plays only when the service is
	 * stopped or paused on another list, and the request is cleared either way.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				if (autoPlayTrack >= 0) {
					if (audioService.isStopped()
							|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirstTime = false;
				} else if (autoPlayFirstTime) {
					playTrack(0);
					autoPlayFirstTime = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; the audioService reference stays in place until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connection, the bound cache service is pointed at the shared cache file and then loads
	 * this activity's cache file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the cache service, cast the IBinder and get
			// the service instance
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadFile("Radio78960_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// cacheService itself is left set; only the bound flag and loader are cleared.
			cacheLoader = null;
		}
	};

	/* Blinker */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	/**
	 * Copies the service position into the seek bar and time every 1000 ms while playing and stops
	 * rescheduling once playback stops. A position of -1 shows "0:00". updatePlaybackUi removes
	 * pending copies before posting, so only one chain runs.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Checks that external storage is mounted, that the index is valid, that the item is not a
	 * live stream, and that the device has telephony when the type is ringtone. It then hands the
	 * item, playlist folder and type to SetRingtoneService, whose result comes back as a
	 * broadcast. Each failed check shows a toast that names the sound type.
	 */
	private void setAsSound(int position2, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position2)) {
					item = playlist.getItem(position2);
				}

				if (item != null) {
					if (item.source.isStream()) {
						Toast toast = Toast
								.makeText(
										this,
										getString(R.string.unable_to_set_live_stream,
												getSoundTypeName(ringtoneType)),
										Toast.LENGTH_LONG);
						toast.show();
						return;
					}

					if (!hasTelephony()
							&& ringtoneType == android.media.RingtoneManager.TYPE_RINGTONE) {
						// No telephony present
						Toast toast = Toast
								.makeText(
										this,
										R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG);
						toast.show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(intent);
				} else {
					Toast toast = Toast
							.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			Toast toast = Toast
					.makeText(
							this,
							getString(
									R.string.unable_to_set_no_external_storage,
									getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * -1 means read the text color from the toolbar theme; if the theme attribute is absent, the
	 * previous iconColor stays. The chosen color tints the play, pause and stop icons and colors
	 * the title and time text. textColor is resolved from the themed context, falling back to
	 * iconColor.
	 */
	private void applyColorTheme(int textColor2) {
		if (textColor2 == -1) {
			int toolbarThemeResId = ThemeUtils.getAttributeResourceId(
					this, R.attr.toolbar_theme);

			if (toolbarThemeResId != 0) {
				textColor2 = ThemeUtils
						.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
				this.iconColor = textColor2;
			}
		} else {
			iconColor = textColor2;
		}

		this.textColor = iconColor;

		int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this,
				R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			textColor = ThemeUtils.getTextColor(
					ThemeUtils.getThemedContext(this, toolbarThemeResId), iconColor);
		}

		// Apply color to icons.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(iconColor);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(iconColor);
		}

		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Before Android 6.0 the WRITE_SETTINGS permission is granted at install time, so it is
	 * treated as held.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Only a phone type of NONE counts as no telephony; a missing TelephonyManager is treated as
	 * present.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null
				&& manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	/**
	 * Selects the index, then reads the item through the adapter, so nothing plays before
	 * refreshList has installed an adapter or without a service. The title view reference is
	 * cleared so updatePlaybackUi writes the new now-playing text. If the service is not bound,
	 * the same play intent is used to bind again.
	 */
	private void playTrack(int positionInList) {
		if (playlist != null) {
			playlist.setCurrentIndex(positionInList);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView
				.getAdapter());
		final AudioItem item = adapter != null ? (AudioItem) adapter
				.getItem(positionInList) : null;
		if (item != null) {

			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra(
						"net.mivorio.dev260045.app408352.extra.TRACK_INDEX",
						positionInList);
				startService(intent);

				trackTitleView = null;

				if (!serviceBound) {
					serviceStarting = true;
					bindService(intent, audioServiceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * The dialog's positive button opens the system write-settings screen for this package with
	 * request code 50; onActivityResult resumes the pending action from there.
	 */
	private void requestWriteSettingsForType(int type, int position) {
		pendingType = type;
		pendingPosition = position;

		showRationaleDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:net.mivorio.dev260045.app408352"));
							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingType = -1;
							pendingPosition = -1;
							break;

						default:
							pendingType = -1;
							pendingPosition = -1;
							break;

						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				});
	}

	/**
	 * The view is looked up lazily and cached for later calls.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used by this activity and throws for any other
	 * value.
	 */
	private String getSoundTypeName(int soundType) {
		int nameResId;
		switch (soundType) {
		case android.media.RingtoneManager.TYPE_RINGTONE:
			nameResId = R.string.ringtone;
			break;

		case android.media.RingtoneManager.TYPE_NOTIFICATION:
			nameResId = R.string.notification_sound;
			break;

		case android.media.RingtoneManager.TYPE_ALARM:
			nameResId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(nameResId);
	}

	/**
	 * The pause button shows only while the caller reports playback and the service holds this
	 * playlist; otherwise play shows. For example, true while the service plays another list still
	 * leaves play visible.
	 */
	private void updatePlayButtons(boolean updatePlay) {
		boolean isPlaying = updatePlay && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is set only when its view
	 * reference has been cleared, by onStop or playTrack, so live title broadcasts are not
	 * overwritten. While playing, it restarts the one-second progress loop.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int pos = audioService.getPosition();
				String time = "0:00";
				if (pos != -1) {
					time = TimeFormatter.format(pos);
				}
				setCurrentTimeText(time);
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Yields "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	private SharedPreferences getPrefs() {
		// Named preferences file for playback modes, separate from the activity-private
		// getPreferences file used for list position.
		return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", Context.MODE_PRIVATE);
	}

	/** Gets the playback mode - sequential or shuffle */
	private Playlist.ShuffleMode getPlaybackMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", null);
			if (name != null) {
				playlistMode = Playlist.ShuffleMode.valueOf(name);
			}
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * startProgressWhenReady defers refresh progress until the menu exists; needRefreshAction
	 * keeps the refresh menu item. Both are saved across recreation.
	 */
	private boolean startProgressWhenReady, needRefreshAction;

	/** Set if the playlist can be expanded and cached */
	private boolean playlistExpandable;

	/** Set if we should play first track once playlist read */
	private boolean autoPlayFirstTime;

	/** Set if we should play this track once playlist read and track selected */
	private int autoPlayTrack = -1;
	boolean showingTrackInfo;
	/**
	 * volatile, so a write made on one thread is seen by reads on another. differsFromLastHtml
	 * compares stream URIs against it.
	 */
	volatile String lastBadHtml;
	private Toast toast = null;
	private String statusText;

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (-1 from the layout
	 * manager), together with the playlist's player state and current track. refreshList scrolls
	 * back to listIndex.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// Save list index and playback state
			int positionInList = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			positionInList = positionInList == -1 ? 0 : positionInList;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", positionInList);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Uses isSameAs, which compares playlists as equivalent lists rather than requiring the same
	 * object.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * A null URI never counts as different, so no stream fetch is started for it.
	 */
	private boolean differsFromLastHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps in the playlist, then scrolls
	 * to the stored index. Autoplay runs here only when the service is already bound; otherwise
	 * onServiceConnected handles it. A requested track or first-track autoplay is played only when
	 * the service is stopped or paused on another list.
	 */
	private void refreshList() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio78960));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll back to list index saved in prefs
		SharedPreferences prefs2 = getPreferences(MODE_PRIVATE);
		if (prefs2 != null) {
			int listIndex = prefs2.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			boolean playedTrack = false;
			if (autoPlayTrack >= 0) {
				boolean isPlaylist = playlist.isSameAs(
						audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlaylist)) {
					playTrack(autoPlayTrack);
				}
				// The track request is consumed even when playback was not started, so it cannot
				// fire again on a later refresh.
				autoPlayTrack = -1;
				playedTrack = true;
			} else if (autoPlayFirstTime) {

				boolean isPlaylist = playlist.isSameAs(
						audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlaylist)) {

					playTrack(0);
				}

				playedTrack = true;
			}

			if (playedTrack) {
				// Reset auto play flag
				autoPlayFirstTime = false;
			}
		}
	}

	/**
	 * Shows track info in an alert dialog
	 * 
	 * @param item
	 *            the track to show info for
	 * @param trackInfo
	 *            the stream metadata, if any
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		this.trackInfoTaskRef = null;
		this.pendingItem = null;

		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					// Hide progress dialog
					Radio78960.this.removeDialog(3);

					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						String crlf = System
								.getProperty("line.separator");

						Radio78960.this.trackInfoTitle = trackInfo.getSongTitle()
								.length() > 0 ? (item.title + crlf + crlf + trackInfo
								.getSongTitle()) : item.title;
						// A serverStatus of 0 shows the offline text, and any other value shows
						// online.
						Radio78960.this.trackInfoShoutcast = Radio78960.this
								.getString(trackInfo.serverStatus != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline)
								+ crlf
								+ Radio78960.this.getString(
										R.string.metadata_current_listeners,
										trackInfo.currentListeners, trackInfo.uniqueListeners) + crlf
								+ Radio78960.this.getString(
										R.string.metadata_peak_listeners,
										trackInfo.peakListeners) + crlf
								+ Radio78960.this.getString(
										R.string.metadata_max_listeners,
										trackInfo.maxListeners) + crlf
								+ Radio78960.this.getString(R.string.metadata_bitrate,
										trackInfo.bitrate);
					} else {
						Radio78960.this.trackInfoTitle = item.title;
						Radio78960.this.trackInfoShoutcast = "";
					}

					// Stream and tag fetches both end here, so artist, album and year are always
					// cleared and their sections hidden.
					Radio78960.this.trackInfoArtist = "";
					Radio78960.this.trackInfoAlbum = "";
					Radio78960.this.trackInfoYear = "";
					Radio78960.this.trackInfoDescription = item.description;
					Radio78960.this.trackInfoScrollY = 0;
					Radio78960.this.showingTrackInfo = true;
					Radio78960.this.showDialog(2);
					Radio78960.this.differsFromLastHtml(item.uri);
				}
			});
		}
	}
}
