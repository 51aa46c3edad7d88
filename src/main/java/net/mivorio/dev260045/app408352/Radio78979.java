/*
 * An Android activity that lists the tracks of one radio playlist in a RecyclerView and drives
 * playback through a bound AudioService, mirroring the player's state on its play, pause, stop,
 * seek and time controls. The playlist is either built in place from four resource arrays, or
 * obtained from the Radio78979_PlaylistManager service, which loads a saved JSON file or expands
 * the resources and replies by local broadcasts that PlaylistManagerReceiver turns into a new
 * list. onStart binds the player and registers the receivers, and onStop undoes this. In between,
 * the activity and service share the playlist through setPlaylist, and isSameAs comparisons decide
 * whether player broadcasts and controls apply to this screen. Context-menu entries lead to a
 * two-dialog track-info fetch, a permission chain for setting ringtones, sharing, and cache
 * download actions.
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

public class Radio78979 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Name of the shared preferences file where setShuffleMode and setRepeatMode persist
	 * PLAYLIST_MODE and REPEAT_MODE. It is separate from the activity's own getPreferences store,
	 * which holds the list scroll position.
	 */
	static final String PREFS_NAME = "net.mivorio.dev260045.app408352.AudioActivity";
	/**
	 * Key for the index of the first fully visible row. savePosition writes it and refreshList
	 * scrolls back to it, defaulting to row 0.
	 */
	static final String LIST_INDEX = "listIndex";

	/**
	 * Set only by cacheConnection and may be null. Several context-menu actions fall back to
	 * starting AudioCacheService with an intent when it is null.
	 */
	private AudioCacheService audioCacheService;

	private static boolean sEnabled = true;

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private int toolbarColor;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog's text. It is reset to 0 for each new result and
	 * restored after a recreate through the "TrackInfoScrollY" saved-state key.
	 */
	int trackInfoScrollY;
	/**
	 * These strings feed the track-info dialog (id 2). showTrackInfo fills them, onPrepareDialog
	 * shows each non-empty one, and onSaveInstanceState/onCreate carry them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched. Group 6 of the context menu sets it before
	 * showDialog(3), and onPrepareDialog reads it to start the fetch. It is cleared when the
	 * result is shown, the progress dialog is cancelled or the activity is destroyed, and is saved
	 * as "GettingTrackInfo".
	 */
	AudioItem pendingItem;
	/**
	 * Background fetch started by onPrepareDialog for dialog 3. Cancelling the progress dialog or
	 * destroying the activity cancels it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a track URL by hasNewHtml and kept across recreation under the "LastBad7Html"
	 * key. Being volatile, a write on one thread is seen by reads on any other.
	 */
	volatile String lastHtml;
	/**
	 * True when the playlist comes through the playlist manager, by loading or expanding, rather
	 * than being built directly. onRestart and onStop only reload or save when it is set.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is played as soon as both the list and the service are available. The
	 * player connection and refreshList clear it after one use.
	 */
	private boolean pendingExpand;
	private boolean retaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when startProgress runs before the refresh menu item exists. onCreateOptionsMenu replays
	 * the spinner once the item is found, and the flag survives recreation as
	 * "StartProgressWhenActionReady".
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
	 * playlists.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;
	private String statusText;
	private Playlist playlist;
	private CacheSyncTask cacheSyncTask;
	private CacheLoader cacheLoader;
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView trackTitle;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means the id has not been looked up yet. onCreate fills it from AppInfo, and the share
	 * fallback text uses it.
	 */
	int appId = -1;
	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) and list position, kept while the app
	 * waits on a dialog, the write-settings screen or a permission result. -1 in either field
	 * means nothing is pending, and every outcome path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean canShareFromMenu = true;
	private boolean timeVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none. It is
	 * consumed once, in whichever of onServiceConnected or refreshList first sees both the list
	 * and the service.
	 */
	private int autoPlayTrack = -1;

	private AudioService audioService;
	/**
	 * playerBinding is set as soon as bindService is called, so that a second onStart before the
	 * connection arrives does not bind again. onStop clears both flags after unbinding.
	 */
	private boolean cacheBound;
	private boolean playerBound = false;
	private boolean playerBinding = false;

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service object comes from the binder's serviceRef. Later steps test audioService
			// for null before using it.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			playerBound = true;
			updateControls();
			// A paused player that holds this activity's list makes the elapsed-time text blink,
			// as after a Paused broadcast.
			if (audioService != null && isPlaylistActive())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					startBlinking();
				}
			}
			Playlist p = playlist;
			if (p != null && audioService != null)
			{
				Playlist sp = audioService.getPlaylist();
				// A service with no list, or an empty one, is handed this activity's list without
				// auto-start. If it holds a different list, that list is left in place and only
				// the auto-play step below may replace it.
				if (sp == null || sp.size() == 0)
				{
					audioService.setPlaylist(p);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (p.isSameAs(sp))
				{
					// The service is still working with the same list so take over its copy,
					// which carries the current state.
					playlist = sp;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(sp);
				}
				// Auto-play starts the requested track only if the service is stopped, or is
				// paused on some other list, so ongoing playback of this same list is not
				// interrupted. Both flags are cleared either way, so this is one-shot. Example:
				// AutoPlayTrack=2 while the service is paused on this list gives no playTrack, and
				// autoPlayTrack becomes -1.
				int newIndex = autoPlayTrack;
				if (newIndex >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() &&
							!playlist.isSameAs(audioService.getPlaylist())))
						playTrack(newIndex);
					autoPlayTrack = -1;
					pendingExpand = false;
				}
				else if (pendingExpand)
				{
					playTrack(0);
					pendingExpand = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared here. The audioService reference stays until
			// onDestroy sets it to null.
			playerBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// On connect, the cache service is told which cache file to use and then loads this
			// activity's own cache file, in that order. Disconnect clears cacheBound and
			// cacheLoader.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadFile("Radio78979_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Each tick sets the time text to the current timeVisible state and then flips it, so
	 * successive ticks alternate between shown and hidden. stopBlinking stops the timer and forces
	 * the text visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrent != null)
			{
				timeCurrent.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	/**
	 * Polls the player: each run copies its position to the seek bar (when one is cached) and to
	 * the time text, then reposts itself after 1000 ms only while playing. The loop therefore ends
	 * by itself once playback stops or pauses. updateControls removes pending runs before posting,
	 * so only one loop is active.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			AudioService as = audioService;
			if (as != null)
			{
				SeekBar sb = seekBar;
				if (sb != null)
				{
					// A position of -1 means the player has none. The seek bar then gets -1 and
					// the text shows "0:00" instead of a formatted time.
					int position = as.getPosition();
					if (position != -1)
					{
						sb.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						sb.setProgress(position);
						setTimeText("0:00");
					}
                    if (audioService.isPlaying())
                        sb.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int position = as.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
                    if (audioService.isPlaying())
                        timeCurrent.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text as "title (artist, album, year) url", joining only the non-empty
	 * details with ", ". Example: title "Morning", empty artist, album "Live", year "1999" and URL
	 * u give "Morning (Live, 1999) u". Without a title only the URL is used. The result is the
	 * listening_to string formatted with that text, even when the text is empty.
	 */
	private String getListeningText(AudioItem item)
	{
		String s = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				s = title;
				String detail1 = item.artist;
				String detail2 = item.album;
				String detail3 = item.year;
				boolean hasDetail1 = detail1 != null && detail1.length() > 0;
				boolean hasDetail2 = detail2 != null && detail2.length() > 0;
				boolean hasDetail3 = detail3 != null && detail3.length() > 0;
				if (hasDetail1 || hasDetail2 || hasDetail3)
				{
					s += " (";
					if (hasDetail1)
					{
						s += detail1;
						if (hasDetail2)
						{
							s += ", ";
							s += detail2;
						}
						if (hasDetail3)
						{
							s += ", ";
							s += detail3;
						}
					}
					else if (hasDetail2)
					{
						s += detail2;
						if (hasDetail3)
						{
							s += ", ";
							s += detail3;
						}
					}
					else if (hasDetail3)
					{
						s += detail3;
					}
					s += ")";
				}
				// The URL goes after the details, separated by one space.
				if (item.hasUrl())
				{
					if (s.length() > 0)
						s += " ";
					s += item.url;
				}
			}
			else 
			{
				String url = item.url;
				if (url != null && url.length() > 0)
					s = item.url;
			}
		}
		return getString(R.string.listening_to, s);
	}

	/**
	 * The type value doubles as the permission request code, so onRequestPermissionsResult can
	 * tell which sound to set. The position is stored because that callback receives no position.
	 */
	private void setRingtoneWithPermission(int type, int position)
	{
		pendingRequestCode = type;
		pendingPosition = position;
		// A result other than PERMISSION_GRANTED means storage access still has to be
		// asked for. The rationale dialog is shown first only when the platform asks for one.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			// When the platform asks for a rationale, the request waits for the OK button of the
			// explanation dialog. Cancel, back and any other button clear the pending state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingPosition = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio78979.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingPosition = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				};
				showMessageDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		}
		else
		{
			// Permission is already held, so the sound is set straight away and the pending values
			// are cleared, since no callback will follow.
			switch (type)
			{
			case 1:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON list if it is no older than the
	 * given age. The answer arrives as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED,
	 * which makes PlaylistManagerReceiver expand the list from resources instead.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds)
	{
		Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78979.PlaylistManager.action.LOAD", null, this, Radio78979_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78979_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}

	/**
	 * Both buttons share one click listener that tells them apart by the which argument. Back or
	 * an outside tap goes to cancelListener instead.
	 */
	private void showMessageDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Receives the result of a track-info fetch. The dialog work is posted to handler, which was
	 * created with the activity on its main thread, so fields and dialogs are changed there
	 * whatever thread calls this.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		this.trackInfoTask = null;
		this.pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Dialog 3, the "getting track info" progress dialog, is removed before dialog
					// 2 shows the result.
					removeDialog(3);
					String metadata = "";
					// Metadata lines are built only when a real result is present.
					// TrackInfo2.empty() is compared by reference, so only that exact instance
					// counts as no result.
					if (trackInfo != null && trackInfo != TrackInfo2.empty())
					{
						String newLine = System.getProperty("line.separator");
						// A stream title is placed under the item title after a blank line.
						// Example: item title "Jazz FM" and stream title "Song" give "Jazz FM", an
						// empty line, then "Song".
						if (trackInfo.getTitle().length() > 0)
							trackInfoTitle = item.title + newLine + newLine + trackInfo.getTitle();
						else
							trackInfoTitle = item.title;
						int status = trackInfo.online;
						metadata = getString(status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						metadata += newLine;
						metadata += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
						metadata += newLine;
						metadata += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
						metadata += newLine;
						metadata += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
						metadata += newLine;
						metadata += getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = metadata;
					// Artist, album and year are emptied so that onPrepareDialog hides those rows
					// for radio results. The scroll offset is reset so the new text starts at the
					// top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Sets the mode on both the activity's list and the service's list, which may be different
	 * objects, then persists it with a synchronous commit. Menu callers pass a null message so no
	 * toast is shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist sp;
		if (audioService != null)
			sp = audioService.getPlaylist();
		else
			sp = null;
		if (sp != null)
			sp.shuffleMode = mode;
		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Same pattern as setShuffleMode, except that the service is updated through setRepeatMode and
	 * the key is REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{ 
		if (audioService != null)
			audioService.setRepeatMode(mode);
		Playlist p = playlist;
		if (p != null)
			p.repeatMode = mode;
		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Checks, in order, mounted external storage, a valid index, a non-live item and, for the
	 * ringtone type, a phone. Each failure ends in a toast. The actual work is handed to
	 * SetRingtoneService with the item, the list folder and the RingtoneManager type.
	 * getRingtoneLabel throws on a type outside the three RingtoneManager constants it handles.
	 */
	private void setRingtone(int itemIndex, int type)
	{
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			String ringtoneType = getRingtoneLabel(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneType), Toast.LENGTH_LONG).show();
			return;
		}
		Playlist p = playlist;
		if (p != null)
		{
			AudioItem item;
			if (p.isValidIndex(itemIndex))
				item = p.getItem(itemIndex);
			else
				item = null;
			if (item != null)
			{
				if (item.source.isLive())
				{
					String label = getRingtoneLabel(type);
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, label), Toast.LENGTH_LONG).show();
				}
				else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
				{
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", p.folder);
					intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so saved state and the Stopped title
	 * checks see the latest text. The view is looked up lazily and cached, and onStop and
	 * playTrack drop the cache.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		TextView tv = trackTitle;
		if (tv == null)
		{
			tv = (TextView)findViewById(R.id.track_title);
			trackTitle = tv;
		}
		if (tv != null)
			trackTitle.setText(title);
	}

	private void setTimeText(String text)
	{
		TextView tv = timeCurrent;
		if (tv == null)
		{
			tv = (TextView)findViewById(R.id.time_current);
			timeCurrent = tv;
		}
		if (tv != null)
			timeCurrent.setText(text);
	}

	private int textColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * -1 means no override: the text colour is then taken from the toolbar theme, when that
	 * attribute resolves. accentColor starts from the text colour and is adjusted against the same
	 * theme. The play, pause and stop icons are tinted, and the title and time texts are coloured,
	 * with textColor.
	 */
	private void applyTextColors(int overrideColor)
	{
		if (overrideColor == -1)
		{
			int themeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.themeFor(this, themeResId));
			}
		}
		else
		{
			textColor = overrideColor;
		}
		accentColor = textColor;
		int themeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			accentColor = ThemeUtils.adjustColor(ThemeUtils.themeFor(this, themeResId), textColor);
		}
		{
			ImageView iv = (ImageView)findViewById(R.id.play);
			if (iv != null)
				iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		{
			ImageView iv = (ImageView)findViewById(R.id.pause);
			if (iv != null)
				iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		{
			TextView tt = (TextView)findViewById(R.id.track_title);
			if (tt != null)
				tt.setTextColor(textColor);
			TextView tc = (TextView)findViewById(R.id.time_current);
			if (tc != null)
				tc.setTextColor(textColor);
		}
		{
			ImageView iv = (ImageView)findViewById(R.id.stop);
			if (iv != null)
				iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only when the player is playing this activity's list. In every
		// other case the play button shows, so exactly one of the two is visible.
		boolean playing = false;
        if (isPlaying)
        {
			if (isPlaylistActive())
				playing = true;
        }
		ImageButton b = playButton;
		if (b == null)
		{
			b = (ImageButton)findViewById(R.id.play);
			playButton = b;
		}
		if (b != null)
		{
			if (playing)
				b.setVisibility(View.GONE);
			else
				b.setVisibility(View.VISIBLE);
		}
		b = pauseButton;
		if (b == null)
		{
			b = (ImageButton)findViewById(R.id.pause);
			pauseButton = b;
		}
		if (b != null)
		{
			if (playing)
				b.setVisibility(View.VISIBLE);
			else
				b.setVisibility(View.GONE);
		}
	}

	/**
	 * True for a non-null value that differs from lastHtml. While lastHtml is null, any non-null
	 * URL counts as new.
	 */
	private boolean hasNewHtml(String html)
	{
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * Checks the file inside the cache service's cache folder. It returns false when the service
	 * is not bound or the name is null or empty. CacheSyncTask calls it from its background
	 * thread.
	 */
	private boolean hasCachedFile(String fileName)
	{
		if (audioCacheService != null && fileName != null && fileName.length() > 0)
		{
			String fullPath = audioCacheService.getCachePath(fileName);
			File f = new File(fullPath);
			return f.exists();
		}
		return false;
	}

	/**
	 * Used when the app may not write system settings. Pressing OK opens the system write-settings
	 * screen for this package with request code 50, and onActivityResult resumes the ringtone flow
	 * from the stored type and position if access was granted.
	 */
	private void requestWriteSettings(int type, int position)
	{
		pendingRequestCode = type;
		pendingPosition = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingPosition = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingRequestCode = -1;
					pendingPosition = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		};
		showMessageDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * One Toast is reused, so a new message replaces the text shown instead of queuing another
	 * toast. Null or empty messages are dropped.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private String getRingtoneLabel (int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Returns "radio_event", which is the lower-cased type followed by "_event".
	 */
	private static String logEvent()
	{
		String type = "Radio";
		String eventName = type.toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * Publishes an empty list skeleton (name, modes and owner class name) as the manager's current
	 * playlist, then sends the four resource-array ids for the manager to fill it from and save to
	 * JSON. The PLAYLIST_EXPANDED or ERROR broadcast later ends the spinner started here. Repeat
	 * is OFF in the skeleton, but the receiver reapplies the repeat mode of the list shown before.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78979.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio78979_PlaylistManager.class);
		Playlist.PlaylistExpander px = new Playlist.PlaylistExpander(this);
		px.name = "Radio78979/radio_playlist_408352_260045_78979";
		px.expandMode = Playlist.ExpandMode.AUTOMATIC;
		px.shuffleMode = getShuffleMode();
		px.repeatMode = Playlist.RepeatMode.OFF;
		String taggedName = getClass().getName();
		px.ownerName = taggedName;
		Playlist p = px.build();
		Radio78979_PlaylistManager.setCurrentPlaylist(p);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78979_track_files);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78979_track_titles);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78979_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78979_track_types);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78979_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startProgress();
	}

	/**
	 * The adapter is created on the first call and only given the new list afterwards. The scroll
	 * position saved under LIST_INDEX is then restored.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio78979);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int visibleItem = prefs.getInt(LIST_INDEX, 0);
			LinearLayoutManager lm = layoutManager;
			if (lm != null)
				lm.scrollToPosition(visibleItem);
		}
		Playlist p = playlist;
		AudioService as = audioService;
		if (p != null && as != null)
		{
			// The pending auto-play track, or track 0 for pendingExpand, starts only if the
			// service is stopped or paused on another list. The flags are cleared even when
			// nothing is played.
			if (autoPlayTrack >= 0)
			{
				boolean sameList = p.isSameAs(as.getPlaylist());
				if (as.isStopped() || (as.isPaused() && !sameList))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				pendingExpand = false;
			}
			else if (pendingExpand)
			{
				boolean sameList = p.isSameAs(as.getPlaylist());
				if (as.isStopped() || (as.isPaused() && !sameList))
					playTrack(0);
				pendingExpand = false;
			}
		}
	}

	/**
	 * Hands newList to the service while keeping its place. If the service holds a different
	 * object (callers have already stored newList in playlist) that isSameAs newList, the current
	 * index moves across. If the service's list is a different list altogether, the method returns
	 * without touching the service.
	 */
	private void syncServicePlaylist(Playlist newList)
	{
		if (audioService != null && newList != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				if (!current.equals(playlist))
				{
					if (!current.isSameAs(newList))
						return;
					// The service list's own index is trusted only if its item matches the
					// service's current item. Otherwise newList is searched for that item, first
					// by item and then by URL. Example: the service index is 4 but its current
					// item sits at 6 in newList, so newList's index becomes 6. No current item
					// gives -1, which isValidIndex rejects.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newList.indexOf(item);
							if (index == -1)
								index = newList.indexOf(item.url);
						}
						else
						{
							index = -1;
						}
					}
					if (newList.isValidIndex(index))
						newList.setCurrentIndex(index);
				}
				// The playback state is copied whenever the service already has a list, so the new
				// list's row indicators match the player.
				newList.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	/**
	 * The list's index is set before anything is checked. The service is only started if the
	 * adapter has an item at that index and a service is bound. Clearing the cached title view
	 * makes updateControls refresh the title. When not bound, the same play intent is also used to
	 * bind, and the controls update later in onServiceConnected.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitle = null;
			if (!playerBound)
			{
				playerBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	/**
	 * The list is passed to the manager through its static current-playlist slot before the save
	 * request is sent, so the slot must be set first. The PLAYLIST_SAVED reply needs no action
	 * here.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78979.PlaylistManager.action.SAVE", null, this, Radio78979_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78979_playlist.json");
		Radio78979_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	private void stopBlinking()
	{
		if (blinkTimer != null && timeCurrent != null)
		{
			blinkTimer.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	private SharedPreferences getSettingsPrefs()
	{
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Takes the mode from the activity's list, then from the service, and falls back to SEQUENTIAL
	 * when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		if (mode == null)
		{
			Playlist p = playlist;
			if (p != null)
			{
				mode = p.shuffleMode;
			}
			else
			{
				AudioService as = audioService;
				if (as != null)
					mode = as.getShuffleMode();
				else
					mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION turned into 0, plus the list's player
	 * state and current index, in the activity's private preferences. Nothing is saved before the
	 * layout manager exists.
	 */
	private void savePosition()
	{
		LinearLayoutManager mgr = layoutManager;
		if (mgr != null)
		{
			int visibleView = mgr.findFirstCompletelyVisibleItemPosition();
			if (visibleView == RecyclerView.NO_POSITION)
				visibleView = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX, visibleView);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when a service is bound, a list exists and the service holds the same list.
	 * Controls, blinking and player broadcasts all depend on this check.
	 */
	private boolean isPlaylistActive()
	{
		boolean isCurrent = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
		return isCurrent;
	}

	private boolean canWriteSettings()
	{
		// Before Android M (API 23) writing system settings needs no runtime grant, so the check
		// reports true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	private boolean hasPhone()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having a phone. Only PHONE_TYPE_NONE counts as
		// no phone, which blocks setting a ringtone.
		return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expanding the refresh action view shows the progress indicator. Without a menu item yet, the
	 * request is deferred through progressPending.
	 */
	private void startProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void stopProgress()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		progressPending = false;
	}

	/**
	 * Does nothing unless this activity's list is the service's. The title is only filled when no
	 * title view is cached, so a title set by a broadcast is not overwritten. The progress loop is
	 * removed before it is reposted, to keep a single 1000 ms loop.
	 */
	private void updateControls()
	{
		AudioService as = audioService;
		if (as != null)
		{
			if (isPlaylistActive())
			{
				if (as.hasTrack())
				{
					if (trackTitle == null)
						setTrackTitle(as.getTrackTitle());
					int current = as.getPosition();
					if (current != -1)
						setTimeText(TimeFormatter.format(current));
					else
						setTimeText("0:00");
					if (timeCurrent != null)
						timeCurrent.removeCallbacks(progressUpdater);
					if (audioService.isPlaying() && timeCurrent != null)
						timeCurrent.postDelayed(progressUpdater, 1000);
				}
				else
				{
					setTimeText("0:00");
				}
				updatePlayPauseButtons(as.isPlaying());
			}
		}
	}

	/**
	 * Background pass that reconciles each track's cache entry with the files on disk and the
	 * player state. A cached entry whose file is missing, or with caching disabled, loses its
	 * flag. An uncached DOWNLOADED entry is flagged again if its file exists, or reset to NONE
	 * otherwise. The result tells onPostExecute whether to redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio78979 activity;

		@Override
		protected Object doInBackground(Object... params)
		{
			AudioCacheService acs = activity.audioCacheService;
			Playlist p = activity.playlist;
			boolean audioChanged = false;
			if (p != null && acs != null)
			{
				boolean onWifi;
				boolean autoDownload;
				// The value named onWifi comes from CacheSettings.isCacheEnabled(). Here false
				// clears the cached flag of every downloaded entry.
				onWifi = CacheSettings.isCacheEnabled();
				autoDownload = CacheSettings.isAutoDownloadEnabled();
				AudioService as = activity.audioService;
				if (as != null)
				{
					boolean inUse = activity.playlist.isSameAs(as.getPlaylist());
					// When the service holds another list, the current item is the empty item.
					// Together with inUse this keeps the player-state rules below from marking any
					// row as current.
					AudioItem current = inUse ? as.getCurrentItem() : AudioItem.empty();
					// Cancellation is checked on every iteration, so onStop's cancel(true) ends
					// the pass early.
					for (int i = 0, n = activity.playlist.size() ; i < n && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							boolean isCurrent = item.matches(current);
							if (acs.isDownloaded(url))
							{
								CacheItem cacheItem = acs.getItem(url);
								if (cacheItem.cached)
								{
									if (!onWifi || !activity.hasCachedFile(cacheItem.fileName))
									{
										acs.setItemFlag(url, false);
										audioChanged = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										if (onWifi && activity.hasCachedFile(cacheItem.fileName))
											acs.setItemFlag(url, true);
										else
											acs.setItemStatus(url, CacheItem.CacheState.NONE);
										audioChanged = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, a QUEUED non-live track that has a URL is
								// downloaded. A PLAYING or STREAMING entry that is not the
								// service's current item is set back to STOPPED.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.hasUrl() && !item.source.isLive())
										acs.downloadFile(item.url);
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									if (!inUse || !isCurrent)
									{
										acs.setItemStatus(url, CacheItem.CacheState.STOPPED);
										audioChanged = true;
									}
								}
							}
							// The current item takes its state from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused. Any other player state
							// leaves it unchanged.
							if (inUse && isCurrent)
							{
								CacheItem.CacheState itemState = null;
								if (as.isPlaying())
								{
									boolean streaming = as.isStreaming();
									itemState = streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else if (as.isPaused())
								{
									itemState = CacheItem.CacheState.PAUSED;
								}
								if (itemState != null)
								{
									acs.setItemStatus(url, itemState);
									audioChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the flag and file checks run, and no play-state
					// changes are made.
					for (int i = 0, n = activity.playlist.size() ; i < n && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							if (acs.isDownloaded(url))
							{
								CacheItem cacheItem = acs.getItem(url);
								if (cacheItem.cached)
								{
									if (!onWifi || !activity.hasCachedFile(cacheItem.fileName))
									{
										acs.setItemFlag(url, false);
										audioChanged = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										if (onWifi && activity.hasCachedFile(cacheItem.fileName))
											acs.setItemFlag(url, true);
										else
											acs.setItemStatus(url, CacheItem.CacheState.NONE);
										audioChanged = true;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null && acs != null)
				{
				}
			}
			return new Boolean(audioChanged);
		}

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * The list is redrawn only if the pass changed something and was not cancelled.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			boolean audioChanged = ((Boolean)result).booleanValue();
			if (!isCancelled() && audioChanged)
			{
				RecyclerView rv = activity.recyclerView;
				if (rv != null)
				{
					RecyclerView.Adapter adapter = rv.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Broadcasts are ignored unless the service is playing this activity's list, so playback
	 * started from another screen does not move these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlaylistActive())
			{
				return;
			}
			else
			{
				if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
					intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold the name of a PlaybackState. Enum.valueOf throws
					// for null or any other value.
					switch (AudioService.PlaybackState.valueOf(state))
					{
					case Paused:
					{
                        updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					case Playing:
					{
						updateControls();
                        updatePlayPauseButtons(true);
                        // Always stop the blinker if playback starts or resumes
						stopBlinking();
						break;
					}
					// A stop resets the seek bar and time, shows the play button and ends
					// blinking. The title is cleared only when it is not already the no_track
					// text. Example: statusText "Song A" becomes "", while the no_track text is
					// kept.
					case Stopped:
					{
						SeekBar sb = seekBar;
						if (sb == null)
						{
							sb = (SeekBar)findViewById(R.id.seekbar);
							seekBar = sb;
						}
						if (sb != null)
						{
							sb.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						String oldTitle = statusText;
						if (oldTitle != null)
						{
							String blank = getString(R.string.no_track);
							if (!oldTitle.equals(blank))
							{
								setTrackTitle("");
							}
						}
						break;
					}
					case Preparing:
					{
						AudioService as = audioService;
						if (as != null)
							setTrackTitle(as.getTrackTitle());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					}
					}
					// The adapter is redrawn after every state change, so row indicators follow
					// the player.
					RecyclerView rv = recyclerView;
					RecyclerView.Adapter adapter = rv.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action))
				{
					int seekPosition;
					SeekBar sb = seekBar;
					if (sb != null)
					{
						// A missing SEEK_POSITION extra counts as 0 and shows "0:00".
						seekPosition = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
						sb.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekPosition = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String s = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string. Non-empty text that arrives while
					// the player is stopped becomes "", unless the current title is already the
					// no_track text.
					if (s == null || s.length() == 0)
						s = getString(R.string.no_track);
					else
					{
						AudioService service = audioService;
						if (service != null && service.getPlaybackState() == AudioService.PlaybackState.Stopped)
						{
							String oldTitle = statusText;
							if (oldTitle != null)
							{
								String blank = getString(R.string.no_track);
								if (!oldTitle.equals(blank))
									s = "";
							}
						}
					}
					setTrackTitle(s);
				}
				else if ("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action))
				{
					// Not used
				}
				else if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action))
				{
					String message = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
					if (message != null)
						setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Replies from the playlist manager. LOADED and EXPANDED both take the manager's current list,
	 * keep the repeat and shuffle modes of the list shown before, sync it to the service and
	 * redraw. NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app408352.Radio78979.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the list is replaced: the service should follow the new list when
				// it has none or was holding the old one.
				boolean needsUpdate = false;
				if (audioService != null)
				{
					Playlist sp = audioService.getPlaylist();
					if (sp == null || sp.isSameAs(playlist))
					{
						needsUpdate = true;
					}
				}
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Radio78979_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					// Repeat is kept from the list shown before on every list this activity loads
					// or expands, whatever was saved.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// A loaded list is saved straight away. The controls and pause blinking are
					// then refreshed for it, as on connect.
					savePlaylist();
					if (needsUpdate)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateControls();
					if (audioService != null && isPlaylistActive())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							startBlinking();
						}
					}
				}
			}
			else if ("net.mivorio.dev260045.app408352.Radio78979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("net.mivorio.dev260045.app408352.Radio78979.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean needUpdate = false;
				if (audioService != null)
				{
					Playlist sp = audioService.getPlaylist();
					if (sp == null || sp.isSameAs(playlist))
					{
						needUpdate = true;
					}
				}
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Radio78979_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (needUpdate)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Ends the spinner started by expandPlaylist, even when the manager provides no
				// list.
				stopProgress();
			}
			else if ("net.mivorio.dev260045.app408352.Radio78979.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("net.mivorio.dev260045.app408352.Radio78979.PlaylistManager.broadcast.ERROR".equals(action))
			{
				PlaylistStatus status = null;
				// The STATUS extra, when present, must be a PlaylistStatus name. Only an expansion
				// error has to end the spinner.
				String s = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
				if (s != null)
					status = PlaylistStatus.valueOf(s);
				if (status != null)
				{
					switch (status)
					{
					case ERROR_EXPANDING:
					{
						stopProgress();
						break;
					}
					case ERROR_LOADING:
					case ERROR_SAVING:
					{
						break;
					}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				
			}
			else if ("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	@Override
	public void onItemClick(int index)
	{
		// Negative indexes are ignored. Any other index goes to playTrack, which checks it against
		// the adapter.
		if (index >= 0)
		{
			playTrack(index);
			logEvent();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group id carries the action and the item id carries the list position.
	 * onContextItemSelected reads both back, so the group numbers here must match its cases. The
	 * ringtone entry also needs a phone.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone && hasPhone())
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (canSetNotification)
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (canSetAlarm)
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (canShare)
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
        return getString(R.string.Radio78979_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Parent reachability is checked by the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 comes from the write-settings screen opened by requestWriteSettings. If
	 * access is now granted and a request is pending, the flow continues with the storage
	 * permission step. Otherwise the pending values are cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 50:
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingPosition != -1)
				{
					setRingtoneWithPermission(pendingRequestCode, pendingPosition);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
			// Each tap advances the repeat cycle OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			// With no list the cycle starts from OFF.
			case R.id.indicator_repeat:
			{
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
				{
				case OFF:
				{
					// Switch from off to repeat current state
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					// Switch from repeat current to repeat all state
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					// Switch from repeat all to off state
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				}
				break;
			}
			case R.id.indicator_shuffle:
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			// When the service plays this list, prev and next are sent to it as actions. Otherwise
			// only the list's current index moves, locally, and the rows are redrawn without
			// starting playback.
			case R.id.prev:
			{
				if (isPlaylistActive())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					Playlist p = playlist;
					if (p != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.next:
			{
				if (isPlaylistActive())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					Playlist p = playlist;
					if (p != null)
					{
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.stop:
			{
				AudioService service = audioService;
				if (service != null)
				{
					Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.pause:
			{
				AudioService service = audioService;
				if (service != null)
				{
					Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
					startService(intent);
				}
				break;
			}
			// Play hands the activity's list to the service and starts at the list's current
			// index, or 0 without a list. Nothing happens until a service is bound.
			case R.id.play:
			{
				AudioService service = audioService;
				if (service != null)
				{
					service.setPlaylist(playlist);
					service.playerType = 3;
					Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", index);
					intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
					startService(intent);
					logEvent();
					getActivityTitleForAnalytics();
				}
				break;
			}
			}
		}
	}

	/**
	 * The item id is the list position and the group id selects the action. Cases that end in
	 * break reach the final return true, so the selection counts as handled even when a check
	 * stopped it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AudioCacheService acs = audioCacheService;
		int index = item.getItemId();
		AudioItem audioItem;
		if (index != -1)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
			// The item is only stored here. showDialog(3) calls onPrepareDialog, which starts the
			// actual fetch.
			case 6:
			{
				Playlist p = playlist;
				if (p != null)
				{
					AudioItem selectedItem = p.getItem(index);
					if (selectedItem != null)
					{
						boolean isLive = selectedItem.source.isLive();
						pendingItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			}
			// Groups 1 to 3 pick the sound type. When system settings are not writable, the
			// write-settings request comes first and the storage permission step follows from
			// onActivityResult.
			case 1:
			{
				if (canSetRingtone)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(1, index);
					}
					else
					{
						requestWriteSettings(1, index);
					}
				}
				break;
			}
			case 2:
			{
				if (canSetNotification)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(2, index);
					}
					else
					{
						requestWriteSettings(2, index);
					}
				}
				break;
			}
			case 3:
			{
				if (canSetAlarm)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(3, index);
					}
					else
					{
						requestWriteSettings(3, index);
					}
				}
				break;
			}
			case 4:
			{
				if (canShare)
				{
					Intent intent = null;
					if (playlist != null)
					{
						audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String text = getListeningText(audioItem);
							// A text with length zero is replaced by the listening_to string
							// formatted with the app name.
							if (text.length() == 0)
							{
								String appName = AppInfo.getAppName(this, appId);
								text = getString(R.string.listening_to, appName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
					return true;
				}
				break;
			}
			// Downloads a non-live track and then plays it. A PendingIntent for the play action,
			// carrying the list id, the manager prefix, the title and a PendingIntent that reloads
			// the saved list, goes to the cache service. Each PendingIntent gets a new request
			// code from IdGenerator so it stays apart from earlier ones with equal intents.
			case 11:
			{
				Playlist p = playlist;
				if (p != null)
				{
					audioItem = p.getItem(index);
					if (audioItem != null && audioItem.hasUrl() && !audioItem.source.isLive())
					{
						int pendingIntentRequest = IdGenerator.next();
						Playlist sp = p;
						String trackTitle = audioItem.title;
						Intent intent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", index);
						intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
						if (sp != null)
							intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", sp.id);
						String prefix = Radio78979_PlaylistManager.getPrefix();
						intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX", prefix);
						boolean hasTitle = trackTitle != null && !trackTitle.isEmpty();
						if (hasTitle)
							intent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", trackTitle);
						String file = "Radio78979_playlist.json";
						Intent loadIntent = Radio78979_PlaylistManager.createLoadIntent(this, file);
						intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentRequest, intent, 0);
						if (pendingIntent != null)
						{
							// A bound cache service is called directly. Otherwise it is started
							// with the same URL, autoplay flag and play PendingIntent as extras.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.url, false, true, pendingIntent);
							}
							else
							{
								Intent acsIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								acsIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.url);
								acsIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
								acsIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(acsIntent);
							}
							logEvent();
							getActivityTitleForAnalytics();
							return true;
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			}
			// Download only, without playing. It is limited to non-live tracks that have a URL.
			case 12:
			{
				Playlist p = playlist;
				if (p != null)
				{
					audioItem = p.getItem(index);
					if (audioItem != null && audioItem.hasUrl() && !audioItem.source.isLive())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(audioItem.url);
						}
						else
						{
							Intent acsIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							acsIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.url);
							acsIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
							startService(acsIntent);
						}
						return true;
					}
				}
				break;
			}
			// Cancelling a download needs the bound cache service. There is no intent fallback
			// here.
			case 13:
			{
				Playlist p = playlist;
				if (p != null && audioCacheService != null)
				{
					audioItem = p.getItem(index);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.url);
						return true;
					}
				}
				break;
			}
			case 14:
			case 15:
			{
				playTrack(index);
				logEvent();
				getActivityTitleForAnalytics();
				return true;
			}
			// Pause (16) and stop (17) act only when the chosen row is the current track of the
			// list the service is playing.
			case 16:
			{
				if (audioService != null && playlist != null)
				{
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isCurrent)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(actionIntent);
						return true;
					}
				}
				break;
			}
			case 17:
			{
				if (audioService != null && playlist != null)
				{
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isCurrent)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(actionIntent);
						return true;
					}
				}
				break;
			}
			// Resetting progress also resets the player position when the row is the current
			// track. In every case the cache entry's progress is set to 0 when the cache service
			// is bound.
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					boolean changed = false;
					if (isCurrent)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetPosition();
						changed = true;
						if (acs != null)
						{
							acs.setProgress(playlist.getUrl(index), 0);
						}
					}
					else
					{
						if (acs != null)
						{
							acs.setProgress(playlist.getUrl(index), 0);
							changed = true;
						}
					}
					if (changed)
					{
						RecyclerView rv = recyclerView;
						RecyclerView.Adapter adapter = rv.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
						return true;
					}
				}
				break;
			}
			// Deletes the cached download, directly or through a DELETE intent when the cache
			// service is not bound.
			case 19:
			{
				Playlist p = playlist;
				if (p != null)
				{
					audioItem = p.getItem(index);
					if (audioItem != null)
					{
						if (acs != null)
						{
							acs.deleteDownload(audioItem.url);
						}
						else
						{
							Intent acsIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							acsIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.url);
							startService(acsIntent);
						}
						return true;
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Order matters: the control layout is inflated from the stub before the buttons are looked
	 * up, and the recycler and layout manager exist before any refreshList. Saved state is
	 * restored before the playlist source is chosen, because a track-info fetch in progress
	 * changes the load age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		boolean savedShowingTrackInfo = false;

		setToolbarTitle(R.string.Radio78979_activity_title);

		{
			ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
			if (vs != null)
			{
				vs.setLayoutResource(R.layout.radio_controls);
				vs.setInflatedId(View.NO_ID);
				if (vs.inflate() == null)
				{
					vs.setVisibility(View.GONE);
				}
			}
		}

		{
			ImageButton button = playButton;
			if (button == null)
			{
				button = (ImageButton)findViewById(R.id.play);
				playButton = button;
			}
			if (button != null)
				button.setOnClickListener(this);
		}
		{
			ImageButton button = pauseButton;
			if (button == null)
			{
				button = (ImageButton)findViewById(R.id.pause);
				pauseButton = button;
			}
			if (button != null)
				button.setOnClickListener(this);
		}
		{
			ImageButton button = stopButton;
			if (button == null)
			{
				button = (ImageButton)findViewById(R.id.stop);
				stopButton = button;
			}
			if (button != null)
				button.setOnClickListener(this);
		}

		{
			RecyclerView recycler = (RecyclerView)findViewById(R.id.recycler);
			this.recyclerView = recycler;
			recycler.setHasFixedSize(true);
			// use a linear layout manager
			LinearLayoutManager mgr = new LinearLayoutManager(this);
			layoutManager = mgr;
			recycler.setLayoutManager(mgr);
		}

		if (appId == -1)
			appId = AppInfo.getAppId(this);

		boolean hadGettingTrackInfo = false;
		// Restores the track-info dialog texts, the status title, the deferred spinner and the
		// menu flags saved by onSaveInstanceState.
		boolean restoredInstanceState = savedInstanceState != null;
		if (restoredInstanceState)
		{
			savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = savedShowingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			hadGettingTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingExpand = false;
		// If the manager is idle, an expandable list is loaded from the saved JSON, and a plain
		// one is built from the resource arrays and shown at once. If the manager is busy, no new
		// request is sent and only the expansion spinner is restored.
		if (!Radio78979_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio78979_track_types, R.array.Radio78979_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// A saved playlist is only accepted when it is at most a day old,
				// unless track info was being shown or fetched.
				boolean expanding = savedShowingTrackInfo || hadGettingTrackInfo;
				long maxAgeInMilliseconds = expanding ? 0L : (24 * 60 * 60 * 1000);
				loadPlaylist(maxAgeInMilliseconds);
			}
			else
			{
				Playlist.PlaylistExpander px = new Playlist.PlaylistExpander(this);
				px.name = "Radio78979/radio_playlist_408352_260045_78979";
				px = px.withResources(this, R.array.Radio78979_track_files,R.array.Radio78979_track_titles
						,R.array.Radio78979_track_descriptions ,R.array.Radio78979_track_types);
				px.expandMode = Playlist.ExpandMode.AUTOMATIC;
				px.shuffleMode = getShuffleMode();
				px.repeatMode = Playlist.RepeatMode.OFF;
				String taggedName = getClass().getName();
				px.ownerName = taggedName;
				Playlist p = px.build();
				playlist = p;
				refreshList();
			}
		}
		else
		{
			// After recreation the saved flags are kept. On a fresh start while the manager is
			// busy, they are recomputed from the resources.
			if (!restoredInstanceState)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio78979_track_types, R.array.Radio78979_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio78979_PlaylistManager.isExpanding(this))
				startProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, layout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		applyTextColors(-1);
	}

	/**
	 * Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the fetch task and
	 * clears the pending item. Dialog 2 inflates the track-info view once and keeps it in
	 * trackInfoView for onPrepareDialog to fill. Both of its close paths clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case 3:
			{
				ProgressDialog pd = new ProgressDialog(this);
				String s = getString(R.string.getting_track_info);
				pd.setMessage(s);
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						TrackInfoTask task = trackInfoTask;
						if (task != null)
						{
							task.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = pd;
				break;
			}
		case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
					.create();
				break;
			}
		default:
			return super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Share stays as an always-visible icon only when sharing from the menu is allowed. The
	 * refresh item is kept and remembered for the spinner only when needRefresh is set, and a
	 * deferred spinner starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (canShareFromMenu)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
				startProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, layout);
	}

	/**
	 * A running track-info fetch is cancelled and the service reference dropped before the
	 * superclass tears down.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		AudioService service;
		switch (item.getItemId())
		{
		case R.id.repeat_mode_off:
		{
			Playlist p = playlist;
			if (p != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single:
		{
			Playlist p = playlist;
			if (p != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_all:
		{
			Playlist p = playlist;
			if (p != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		// Shuffle items leave handled false, so after the mode changes the superclass also gets
		// the item.
		case R.id.shuffle_mode_off:
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		}
		case R.id.shuffle_mode_on:
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		}
		case R.id.goto_current_track:
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		case R.id.stop:
		{
			service = audioService;
			if (service != null)
			{
				Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		// Uses the service's current track when it has one: the title, unless it equals the
		// no_track text, plus the URL. Otherwise the list's current item is used, and a fully
		// empty text falls back to the app name.
		case R.id.share:
		{
			String text = "";
			service = audioService;
			if (service != null && service.hasTrack())
			{
				String title = service.getTrackTitle();
				if (title != null && title.length() > 0)
				{
					String no_track = getString(R.string.no_track);
					if (!title.equals(no_track))
						text = getString(R.string.listening_to, title);
				}
				AudioItem current = service.getCurrentItem();
				if (current != null && current.hasUrl())
				{
					if (text.length() > 0)
						text += " ";
					text += current.url;
				}
			}
			else
			{
				Playlist p = playlist;
				if (p != null && p.getCurrentIndex() != -1)
				{
					AudioItem current = p.getCurrentItem();
					text = getListeningText(current);
				}
			}
			if (text.length() == 0)
			{
				String appName = AppInfo.getAppName(this, appId);
				text = getString(R.string.listening_to, appName);
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		}
		// The scroll position is saved before the list is rebuilt, so refreshList can return to it
		// once the expansion arrives.
		case R.id.refresh:
		{
			savePosition();
			expandPlaylist();
			logEvent();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
		}
		else
		{
			return true;
		}
		return false;
	}

	@Override
	protected void onPause()
	{
		// The position is saved on every pause. retaining is reset because
		// onRetainCustomNonConfigurationInstance sets it for a configuration change.
		super.onPause();
		savePosition();
		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		String noTitle;
		TextView tv;
		View view;
		View hdrView;
		View lineView;
		switch (id)
		{
		// Starts the fetch for pendingItem. A live stream is queried with StreamInfoTask2 only
		// when hasNewHtml reports its URL as new, and otherwise goes straight to showTrackInfo
		// with the empty result. Asset tracks are opened from the APK, other tracks are read as
		// streams with StreamInfoTask.
		case 3:
		{
			AudioItem item = pendingItem;
			// Onward to download and parse meta data
			if (item != null)
			{
				boolean isLive = item.source.isLive();
				if (isLive)
				{
					if (hasNewHtml(item.url))
					{
						pendingItem = item;
						RadioSourceListener listener = new RadioSourceListener(this, item);
						StreamInfoTask2 task = new StreamInfoTask2(listener);
						trackInfoTask = task;
						task.execute(item.url);
					}
					else
					{
						showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else
				{
					pendingItem = item;
					RadioTrackInfoCallback cb = new RadioTrackInfoCallback(this, item);
					if (item.isAsset())
					{
						AssetInfoTask aiTask = new AssetInfoTask(cb);
						trackInfoTask = aiTask;
						try
						{
							String url = item.url;
							// The playlist folder, when non-empty, is put before the asset name.
							// Example: folder "audio" and url "a.mp3" open "audio/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								url = folder + "/" + url;
							AssetFileDescriptor afd = getAssets().openFd(url);
							aiTask.execute(afd);
						}
						catch (IOException ioe)
						{
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new RadioShowTrackDialog(this, item));
						}
					}
					else
					{
						StreamInfoTask siTask = new StreamInfoTask(cb);
						trackInfoTask = siTask;
						siTask.execute(item.url);
					}
				}
			}
			else
			{
				// A missing pending item, for example after process loss, posts an error toast
				// instead of a fetch.
				if (handler != null)
					handler.post(new RadioTrackInfoErrorToast(this));
			}
			break;
		}
		// Each section (artist, album, year, stream metadata, description) shows its heading,
		// divider and text only when its text is non-empty. A missing title becomes
		// track_has_no_title.
		case 2:
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					noTitle = trackInfoTitle;
					if (noTitle == null || noTitle.length() <= 0)
					{
						noTitle = getString(R.string.track_has_no_title);
					}
					tv.setText(noTitle);
				}
				view = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				noTitle = trackInfoArtist;
				if (noTitle != null && noTitle.length() > 0)
				{
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(noTitle);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
						view.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				hdrView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				noTitle = trackInfoAlbum;
				if (noTitle != null && noTitle.length() > 0)
				{
					if (hdrView != null)
						hdrView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(noTitle);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (hdrView != null)
						hdrView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				view = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				noTitle = trackInfoYear;
				if (noTitle != null && noTitle.length() > 0)
				{
					if (view != null)
					{
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(noTitle);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				hdrView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				noTitle = trackInfoShoutcast;
				if (noTitle != null && noTitle.length() > 0)
				{
					if (hdrView != null)
						hdrView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(noTitle);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (hdrView != null)
						hdrView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				hdrView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				noTitle = trackInfoDescription;
				if (noTitle != null && noTitle.length() > 0)
				{
					if (hdrView != null)
						hdrView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						// Put the text in.
						tv.setText(noTitle);
						tv.setVisibility(View.VISIBLE);
						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog has been laid out
							// with the new text. Scrolling earlier would be limited by the old
							// content height.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (hdrView != null)
						hdrView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
			break;
		}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the ringtone type stored by setRingtoneWithPermission, and the
		// position comes from pendingPosition. The pending values are cleared whatever the
		// outcome, also after the superclass handles other codes.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
			break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
			break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable lists are reloaded, according to the manager's last status: EXPANDED
		// expands again, SAVED loads the file if it is at most 24*60*60*1000 = 86,400,000 ms old.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio78979_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAgeInMilliseconds = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeInMilliseconds);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being kept for a configuration change. onPause sets it back
		// to false.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the track info is
		// showing. Otherwise no offset is saved, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		boolean saving = progressPending;
		outState.putBoolean("StartProgressWhenActionReady", saving);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * The player is bound with a START intent and BIND_AUTO_CREATE, so the service is created if
	 * needed. The connection arrives later in playerConnection. The three local receivers are
	 * registered only when not already present, so repeated onStart calls do not register twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!playerBound && !playerBinding)
		{
			playerBinding = true;
			Intent intent = new Intent("net.mivorio.dev260045.app408352.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
			audioFilter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
			audioFilter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
			audioFilter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter rFilter = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
			rFilter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
			rFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, rFilter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter rFilter = new IntentFilter("net.mivorio.dev260045.app408352.Radio78979.PlaylistManager.broadcast.PLAYLIST_LOADED");
			rFilter.addAction("net.mivorio.dev260045.app408352.Radio78979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			rFilter.addAction("net.mivorio.dev260045.app408352.Radio78979.PlaylistManager.broadcast.PLAYLIST_SAVED");
			rFilter.addAction("net.mivorio.dev260045.app408352.Radio78979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			rFilter.addAction("net.mivorio.dev260045.app408352.Radio78979.PlaylistManager.broadcast.ERROR");
			rFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, rFilter);
		}
		updateControls();
	}

	/**
	 * If no manager save or expansion is already running, an expandable list is saved. The cache
	 * pass is cancelled, the player unbound, the receivers unregistered and the progress loop
	 * removed. Cached views are dropped so the next lookup finds fresh ones, and the spinner is
	 * collapsed.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Radio78979_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		CacheSyncTask task = cacheSyncTask;
		if (task != null)
		{
			task.cancel(true);
			cacheSyncTask = null;
		}
		if (playerBound)
        {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		stopBlinking();
		if (timeCurrent != null)
			timeCurrent.removeCallbacks(progressUpdater);
		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);
		trackTitle = null;
		seekBar  = null;
		stopProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColorOverride)
	{
		// -1 means no swatch, so the control bar keeps its background. The text colours are
		// reapplied either way, using the override when it is not -1.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyTextColors(textColorOverride);
	}

	@Override
	protected void onUserLeaveHint()
	{

	}

	@Override
	protected void setContentView()
	{
		// Supplies the layout that the superclass places, before onCreate looks up the stub,
		// buttons and recycler by id.
		setContentView(R.layout.audio_main);
	}
}
