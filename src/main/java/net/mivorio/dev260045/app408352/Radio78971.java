/*
 * Shows a radio playlist as a scrollable list with play, pause and stop controls, and drives
 * playback through a bound AudioService rather than playing audio itself. onCreate either builds
 * the list from resource arrays or asks the playlist manager service for it, and the result comes
 * back by broadcast to PlaylistManagerReceiver. onStart binds the audio service and registers
 * local broadcast receivers; onStop saves the list and unregisters them. The playlist and
 * audioService fields are shared by every path, and a pending auto-play request is consumed by
 * whichever of setupPlaylistAdapter and onServiceConnected first sees both present. Service
 * broadcasts update the title, elapsed time, buttons and blinking pause indicator, while
 * context-menu actions start downloads, info lookups, sharing and ringtone setting.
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
 * Acts as the click listener for its own control buttons and as the item-click and context-menu
 * listener for the PlaylistAdapter it creates, so taps on rows and on the controls both arrive in
 * this class.
 */
public class Radio78971 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;

	/**
	 * Obtained in onCreate; all three receivers in this activity are registered and unregistered
	 * through it, so only in-process broadcasts reach them.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Holds the last palette colour from onToolbarSwatchReady, which is painted behind the music
	 * controls; stays 0 until a swatch arrives.
	 */
	private int toolbarColor;

	// For caching audio files
	private AudioCacheService audioCacheService;
	/**
	 * Set and cleared only by cacheServiceConnection; audioCacheService keeps its last value after
	 * a disconnect, so code here checks that reference rather than this flag.
	 */
	private boolean cacheBound;
	private CacheLoader pendingHelper;
	/**
	 * Cancelled with interruption and set to null in onStop.
	 */
	private CacheSyncTask cacheTask;

	// For the UI
	private static MivorioActivity.ParentChecker parentNavigator = new MivorioActivity.ParentChecker();

	/**
	 * Looked up once in onCreate, and again lazily by updatePlayPauseButtons if still null,
	 * because the controls come from a stub whose inflation can fail.
	 */
	private ImageButton playButton, pauseButton, stopButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills its fields and
	 * onSaveInstanceState reads its scroll offset, both only while showingTrackInfo is set.
	 */
	private View trackInfoView;
	/**
	 * The lookup started by onPrepareDialog for dialog 3; it is cancelled when the progress dialog
	 * is cancelled and in onDestroy, and set back to null by showTrackInfo when a result arrives.
	 */
	TrackInfoTask infoTask;
	/**
	 * Item whose details dialog 3 is fetching; saved as a Parcelable so a recreated activity knows
	 * a lookup was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * Both are resolved lazily; trackTitleView is reset to null in onStop and playTrack so that
	 * the next updateUiFromService rewrites the title.
	 */
	private TextView currentTimeView, trackTitleView;
	/**
	 * Resolved only by resetProgress and cleared in onStop; progressUpdater and the position
	 * broadcast update just the time text while it is null.
	 */
	private SeekBar seekBar;
	/**
	 * Last text passed to setTrackTitle; saved in the instance state and compared with the
	 * no_track string to decide whether a stop blanks the title.
	 */
	private String statusText;
	private MenuItem refreshItem;
	/**
	 * startProgressWhenReady remembers a refresh-progress request made before the menu existed;
	 * needRefreshAction decides whether the menu keeps its refresh item. Both survive recreation
	 * through the saved bundle.
	 */
	private boolean startProgressWhenReady, needRefreshAction;
	/**
	 * True from showTrackInfo until the details dialog is dismissed with OK or cancelled; it gates
	 * onPrepareDialog and the scroll capture in onSaveInstanceState.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Vertical scroll of the details dialog, captured on save and reapplied after layout in
	 * onPrepareDialog; showTrackInfo resets it to 0 for each new result.
	 */
	int trackInfoScrollY;
	/**
	 * Compared by isNewUrl: a live stream whose uri equals this value gets empty details at once
	 * instead of a network lookup. It is restored from and written to the saved bundle.
	 */
	volatile String lastBadUrl;
	private Playlist playlist;
	
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo, and the share texts use the
	 * resulting name as their fallback.
	 */
	int appNameResId = -1;

    // For ringtone functions
    private static final int RINGTONE_PERMISSION = 1;
    /**
     * These three codes double as pendingPermissionType values and as storage-permission request
     * codes, so onRequestPermissionsResult can tell which sound type was wanted.
     */
    private static final int RINGTONE_NOTIFICATION_PERMISSION = 2;
    private static final int RINGTONE_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * ringtone flow.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    /**
     * Set when a ringtone request begins and reset to -1 when it is declined, cancelled or
     * completed; -1 in both means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

	// Playback-related
	private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing another.
     */
    private Toast toast = null;

	// Colors
	private int controlColor = 0xdfffffff;
	/**
	 * Derived from controlColor by applyToolbarTheme when the toolbar theme attribute resolves;
	 * otherwise equal to it.
	 */
	private int themedControlColor = 0xdfffffff;

	// Context menu options
	private boolean ringtoneMenuEnabled = false;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on; of the sound and share options only sharing starts enabled.
	 */
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	// Services
	private boolean serviceBound = false, serviceStarting = false;
	/**
	 * Set when the binder connects and cleared in onDestroy; a disconnect leaves it in place and
	 * only clears serviceBound, which is why callers test this reference for null.
	 */
	private AudioService audioService;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Runs on each bind: takes the service from the binder, syncs the UI, reconciles which
		// playlist object both sides hold, then consumes a pending auto-play request.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through serviceRef; the null checks that follow allow
            // for get() yielding nothing.
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

			updateUiFromService();

			// A service already paused on this playlist shows the blinking time text straight
			// away.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// If the service holds a non-empty list that is the same playlist, the service's
				// object is adopted so the rows show its current index and state; if it holds
				// nothing, it is given ours. A different non-empty list is left alone on both
				// sides.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					boolean wasSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
					if (wasSamePlaylist) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				}

                // autoPlayTrack comes from the launching intent. Example: it is 2 and the service
                // is paused on this same playlist, so nothing plays and the request is dropped;
                // had the service been stopped, track 2 would start.
                if (autoPlayTrack >= 0) { // playTrack eventually calls updateUiFromService()
                    if (audioService.isStopped() || (audioService.isPaused() &&
                            !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayPending = false;
                }
                else if (startPlayPending) {
                    // Unlike setupPlaylistAdapter, this path starts track 0 without checking the
                    // service's state.
                    playTrack(0);
                    startPlayPending = false;
                }
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old instance.
            serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The current file name is set before the load call; both names are fixed strings.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadFile("Radio78971_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingHelper = null;
		}
	};

	// For receiving messages from service
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private boolean playlistExpandable, startPlayPending, retainingInstance;

	/**
	 * Polls the service once a second while it is playing: writes the position to the seek bar, if
	 * one is held, and to the time text, then reposts itself on the view it used. Rescheduling
	 * stops as soon as isPlaying() is false, and a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress = audioService.getPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int progress = audioService.getPosition();
					if (progress != -1)
					{
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, so a row without an adapter position cannot start
        // playback.
        if (position < 0)
            return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Runs off the main thread to bring each cache record of the playlist into line with the files
     * on disk and, when the audio service is bound, with the playback state of its current item.
     * The caller must set activity before execute. doInBackground returns a Boolean telling
     * whether any record changed, and onPostExecute uses it to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
		Radio78971 activity;

		@Override
		protected Object doInBackground(Object[] args) {
			Playlist currentPlaylist = activity.playlist;
			boolean changeMade = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Both settings are read once per run, so a change mid-loop takes effect on the
				// next sync.
				boolean cacheUsable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// When the service plays another list, serviceItem is the empty item, so
					// isCurrent is false for every row and no row keeps a playing status.
					boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem serviceItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Iterate over the playlist, syncing the cache state of each item
					int n = activity.playlist.size();
					// isCancelled() is checked per item so onStop's cancel(true) ends the loop
					// early.
					for (int page = 0; page < n && !isCancelled(); page ++) {
						AudioItem item = activity.playlist.getItem(page);
						if (item == null)
							continue;

						String uri = item.uri;
						boolean isCurrent = item.isSameAs(serviceItem);

						// Two reconciliations: a record flagged cached whose file is missing, or
						// whose caching is disabled, loses the flag; a DOWNLOADED record without
						// the flag gains it if the file exists, or falls back to NONE. Example:
						// cache enabled, state DOWNLOADED, file present, so the flag is set and
						// changeMade becomes true.
						if (activity.audioCacheService.isDownloaded(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.cached) {
								if (!(cacheUsable && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(uri, false);
									changeMade = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheUsable && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(uri, true);
								}
								else
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								changeMade = true;
							}

							CacheItem.CacheState itemState = cacheItem.state;

                            // Queued items are downloaded only when auto-download is allowed and
                            // the item is downloadable and not a live stream; an item still marked
                            // PLAYING or STREAMING that is not the service's current one is reset
                            // to STOPPED.
                            if (downloadAllowed && itemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isCurrent)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changeMade = true;
                            }
						}

                        // The service's current item takes its status from live playback whether
                        // or not it is downloaded: STREAMING or PLAYING while playing, PAUSED
                        // while paused; any other state leaves its record unchanged through
                        // continue.
                        if (playingPlaylist && isCurrent) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    newState = CacheItem.CacheState.STREAMING;
                                else
                                    newState = CacheItem.CacheState.PLAYING;
                            }
                            else {
                                if (!activity.audioService.isPaused())
                                    continue;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(uri, newState);
                            changeMade = true;
                        }
					}
				} else {
					// Without a bound audio service only the file-existence reconciliation runs;
					// playback statuses are left as they are.
					int n = activity.playlist.size();
					for (int page = 0; page < n && !isCancelled(); page ++) {
						AudioItem item = activity.playlist.getItem(page);
						if (item == null)
							continue;

						String uri = item.uri;
						if (activity.audioCacheService.isDownloaded(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.cached) {
								if (cacheUsable && activity.cachedFileExists(cacheItem.fileName))
									continue;
								activity.audioCacheService.setItemFlag(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (cacheUsable && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(uri, true);
								}
								else
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
							changeMade = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changeMade);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object obj) {
			Boolean refresh = (Boolean) obj;
			// The list is redrawn only if the task was not cancelled, something changed and the
			// RecyclerView still exists.
			if (!isCancelled() && refresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

    /**
     * Installs the playlist in the list, creating the adapter on first use and swapping its
     * playlist afterwards, restores the saved scroll position, then, if the service is already
     * bound, consumes any pending auto-play. Called after the inline build in onCreate and
     * whenever the playlist manager delivers a loaded or expanded list.
     */
    private void setupPlaylistAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio78971);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is the activity's own preference file, written by savePlaybackState; a
        // missing key scrolls to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Mirrors the check in onServiceConnected, so whichever of the two runs once both
            // playlist and service exist starts the requested track; both reset the request
            // afterwards.
            if (autoPlayTrack >= 0) {
                // We launched this activity to play a specific track
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                startPlayPending = false;
            }
            else if (startPlayPending)
            {
                // Track 0 starts only if the service is stopped, or paused on a different
                // playlist.
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
                    playTrack(0);
                startPlayPending = false;
            }
        }
    }

	/**
	 * Lowercases the activity type and appends a suffix, giving radio_event.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Repeat mode applied to a playlist loaded or expanded while none is shown yet, and the starting
	 * point of the repeat indicator cycle in onClick without a playlist.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Builds the screen and the playlist. An expandable playlist is requested from the playlist
	 * manager service and arrives later through PlaylistManagerReceiver; a plain one is built here
	 * from resource arrays. Nothing is played here; auto-play waits until both the list and the
	 * service are present.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio78971_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
		    // The controls layout replaces the stub; a null result from inflate hides the stub
		    // instead.
		    stub.setLayoutResource(R.layout.radio_controls);
		    // With View.NO_ID the inflated controls keep the id from their own layout.
		    stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Each button is looked up only if not already held, and wired to onClick only if the
		// inflated layout contains it.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize lets RecyclerView skip re-measuring itself when the adapter content
		// changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
			appNameResId = AppInfo.getAppNameResId(this);

		// trackingTrackInfo ends up true when the details dialog was open or a lookup was in
		// flight, which changes the max age passed to loadPlaylist below.
		boolean trackingTrackInfo = false;
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackingTrackInfo = showingTrackInfo;
			// These keys must match the ones written in onSaveInstanceState.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				trackingTrackInfo = true;
	        
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring statusText through setTrackTitle puts the last title back on screen before
            // the service reconnects.
            if (statusText != null)
            	setTrackTitle(statusText);
            
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();
        if (i != null) {
            // -1 means no track was asked for; a value of zero or more is played once the list and
            // service are both ready.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }
        startPlayPending = false;

        // If the playlist manager is already loading or expanding, its broadcast will deliver the
        // list, so no new request is made here.
        if (!Radio78971_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio78971_track_types,
                R.array.Radio78971_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A max age of 0 is passed when a track-info dialog was open or loading, otherwise
                // one day.
                loadPlaylist((!showingTrackInfo && !trackingTrackInfo) ? 86400000L : 0L); // a day in milliseconds
            }
            else
            {
				// Non-expandable lists are built synchronously from the resource arrays and shown
				// at once, with repeat off and the saved shuffle mode; the class name serves as
				// the playlist id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio78971/radio_playlist_408352_260045_78971";
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Radio78971_track_files,
						R.array.Radio78971_track_titles,
						R.array.Radio78971_track_descriptions,
						R.array.Radio78971_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.id = getClass().getName();
				playlist = trackExpander.build();
				setupPlaylistAdapter();
            }
        }
        else {
            // Only a fresh start recomputes expandability; a recreated activity keeps the values
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio78971_track_types,
                    R.array.Radio78971_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expand in progress shows the refresh progress; if the menu does not exist yet,
            // updateRefreshAction defers it.
            if (Radio78971_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is kept in lastRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

		// -1 tells applyToolbarTheme to take the control colour from the toolbar theme rather than
		// from a palette swatch.
		applyToolbarTheme(-1);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio78971_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		final String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
		return parentClassNames;
	}

	/**
	 * Delegates to the shared static checker.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentNavigator.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * A swatch of -1 leaves the controls background unchanged, but the title colour is still
	 * applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
			if (v != null)
				v.setBackgroundColor(toolbarColor);
		}

		applyToolbarTheme(titleColor);
	}

	/**
	 * Chooses the control colour: with -1 it reads the text colour of the toolbar_theme
	 * attribute's theme, keeping the previous colour if the attribute does not resolve; otherwise
	 * it uses titleColor as given. The themed variant is computed alongside, and the plain colour
	 * tints the play, pause and stop icons and both text views.
	 */
	private void applyToolbarTheme(int titleColor) {
		if (titleColor == -1) {
            int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attr != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, attr));
            }
		}
		else
			controlColor = titleColor;

		themedControlColor = controlColor;
		int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (attr != 0) {
			themedControlColor = ThemeUtils.getThemedColor(ThemeUtils.obtainTheme(this, attr), controlColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView t = (TextView) findViewById(R.id.track_title);
		if (t != null)
			t.setTextColor(controlColor);
		t = (TextView) findViewById(R.id.time_current);
		if (t != null)
			t.setTextColor(controlColor);
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Binds the audio service and registers the three receivers. serviceStarting blocks a second
	 * bind while the first is pending, and each receiver is created only if null, so repeated
	 * starts register it once; onStop undoes all of this. The final updateUiFromService does
	 * nothing until the service has connected.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
			// The START action and player-type extra ride on the bind intent; BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent intent = new Intent("net.mivorio.dev260045.app408352.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			// TRACK_CHANGED is registered here but AudioServiceReceiver takes no action for it.
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.Radio78971.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78971.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78971.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

		updateUiFromService();
	}

    /**
     * After returning from the background an expandable list is re-synced with the playlist
     * manager: an EXPANDED status triggers a new expand, SAVED a load with a one-day max age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable)
        {
			AdManager.reset();
            PlaylistStatus status = Radio78971_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                refreshPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L); // a day in milliseconds
        }
    }

	/**
	 * Mirror of onStart: saves the expandable list unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds, unregisters each receiver, stops the blink and
	 * progress timers, and drops view references so they are looked up again.
	 */
	@Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio78971_PlaylistManager.isSavingOrExpanding(this))
		    savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// serviceStarting is cleared together with serviceBound so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

        if (playlistManagerReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
    	}

		stopBlinking();
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);
		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);

		// Clearing trackTitleView makes the next updateUiFromService rewrite the title; clearing
		// seekBar keeps progress updates off it until resetProgress finds it again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Handles menu actions. Items handled here return true; the shuffle items, and the repeat
	 * items when there is no playlist, leave processed false and also go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;

		switch (item.getItemId())
		{
			case R.id.share:
	        	// Give user the option to share via other applications
				String listeningTo = "";
	        	// The share text prefers the service's now-playing text, skipped when it equals
	        	// no_track, followed by the current item's URL; with no service track it falls
	        	// back to the playlist's current item, and finally to the app name.
	        	if (audioService != null && audioService.hasCurrentTrack())
				{
					String filePath = audioService.getNowPlayingText();
					if (filePath != null && filePath.length() > 0 && !filePath.equals(getString(R.string.no_track)))
						listeningTo = getString(R.string.listening_to, filePath);
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasUrl()) {
						if (listeningTo.length() > 0)
							listeningTo += " ";
						String uri = item2.uri;
						listeningTo += uri;
					}
				}
				else
				{
					if (playlist != null) {
						int currentTrack = playlist.getCurrentIndex();
						if (currentTrack != -1)
						{
							AudioItem item2 = playlist.getCurrentItem();
							listeningTo = buildListeningText(item2);
						}
					}
				}
				if (listeningTo.length() == 0)
				{
					listeningTo = getString(R.string.listening_to,
						AppInfo.getAppName(this, appNameResId));
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
				startActivity(sendIntent);
				processed = true;
				break;
			// Stop goes to the service as its own stop action through startService.
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
				processed = true;
				break;
			case R.id.goto_current_track:
				// This entry only shows a message; it does not scroll the list.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
            case R.id.refresh:
                // The scroll position is saved before the refresh replaces the list.
                savePlaybackState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            // Shuffle changes here apply without a toast.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;
			default:
				break;
		}
		if (!processed)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			return false;
		}
		return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	// Always call the superclass so it can restore the view hierarchy
    	super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the details-dialog and refresh state under the keys onCreate reads back. The scroll
     * offset is read from the live dialog only while it is showing; otherwise none is saved and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null)
        	savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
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

    /**
     * Saves the scroll position and playback index on each pause, so a later setupPlaylistAdapter
     * scrolls back to the same row.
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	savePlaybackState();
    	retainingInstance = false;
    }

    @Override
    protected void onResume() {
    	super.onResume();
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

    /**
     * retainingInstance becomes true when the activity is retained across a configuration change
     * and false again at the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Builds the options menu: share becomes a permanent action button if enabled, and the refresh
	 * item is kept only when needRefreshAction is set. A progress request that arrived before the
	 * menu existed is applied now that refreshItem can be found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareOptionEnabled)
		{
	        MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
	        	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
		}
		else
		{
			menu.removeItem(R.id.share);
		}

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
			{
				updateRefreshAction();
			}
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    /**
     * Each entry's item id is the row position and its group id names the action: 6 track info, 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share. The ringtone entry also requires
     * phone hardware, and invalid positions get no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasPhoneHardware()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
        }
    }

	/**
	 * Reads the row position back from the item id and dispatches on the group id; an id of -1 and
	 * unknown groups go to the superclass, and each handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 6:
				// Storing the item and showing dialog 3 is all that happens here; onPrepareDialog
				// for dialog 3 starts the actual lookup.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
            case 11:
                // Downloads the row with auto-play: a play request for this position is wrapped in
                // a PendingIntent that the cache service receives, together with a PendingIntent
                // for the playlist manager's load intent on the saved file. Live streams and
                // undownloadable items are skipped.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct,
                        // since PendingIntents with equal intents and the same request code are
                        // shared.
                        int pendingIntentId = IdGenerator.next();
                        Playlist playlist2 = playlist;
                        String title = audioItem.title;

                        // Construct an intent that tells the audio service to start playing the list at the required item
                        Intent playIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                        if (playlist2 != null)
							playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", playlist2.id);

						playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX", Radio78971_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
							playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", title);

                        // Construct an intent that calls the playlist manager to load a new copy of the list
                        Intent loadExpandIntent = Radio78971_PlaylistManager.createLoadIntent(this, "Radio78971_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadExpandIntent, 0));

                        PendingIntent pendingIntent3 = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                        if (pendingIntent3 == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

                        // With the cache service bound the call is direct; otherwise the same
                        // request goes out as a DOWNLOAD intent to that service.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent3);
                        } else {
							Intent addIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							addIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.uri);
							addIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
							addIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", pendingIntent3);
							startService(addIntent);
						}

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // Plain download with no auto-play, again skipping live streams and undownloadable
                // items.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) // Streams can't be downloaded
                        break;

					if (audioCacheService != null) {
						audioCacheService.downloadFile(audioItem.uri);
					} else {
						Intent addIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						addIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.uri);
						addIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
						startService(addIntent);
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it this entry does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem == null)
						break;

					audioCacheService.cancelDownload(audioItem.uri);
				}
                break;
            case 14:
			case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
				break;
            case 16:
				// Pause, and stop below, act only if this row is the service's current track on
				// this playlist.
				if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
            case 17:
				if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
				}
				break;
            case 18:
                // Restarts the row from the beginning: the current track has its service position
                // reset, and any row's saved cache progress is set to 0 when the cache service is
                // bound. The list redraws only if something was reset.
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getCacheKey(position), 0);
						}
						handled = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getCacheKey(position), 0);
						handled = true;
					}

					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
                }
                break;
            case 19:
                // Deletes the cached file directly, or through a DELETE intent when the cache
                // service is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null)
                        break;

                    // Delete the file from cache
                    if (audioCacheService != null) {
                        audioCacheService.deleteDownload(audioItem.uri);
                    } else {
                        Intent deleteIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                break;
            case 1:
				// The sound options first need write-settings access; without it a dialog sends
				// the user to the system screen and the request resumes in onActivityResult.
				if (ringtoneMenuEnabled)
				{
				    if (canWriteSettings()) {
                        handlePermissionAndSetRingtone(RINGTONE_PERMISSION, position);
                    } else {
                        showWriteSettingsDialog(RINGTONE_PERMISSION, position);
                    }
				}
				break;
			case 2:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings()) {
                        handlePermissionAndSetRingtone(RINGTONE_NOTIFICATION_PERMISSION, position);
                    } else {
                        showWriteSettingsDialog(RINGTONE_NOTIFICATION_PERMISSION, position);
                    }
				}
				break;
			case 3:
				if (alarmMenuEnabled)
				{
                    if (canWriteSettings()) {
                        handlePermissionAndSetRingtone(RINGTONE_ALARM_PERMISSION, position);
                    } else {
                        showWriteSettingsDialog(RINGTONE_ALARM_PERMISSION, position);
                    }
                }
				break;
			case 4:
                // Per-row share builds text for the chosen row and toasts an error when the row or
                // playlist is missing; the chooser starts only when an intent was built.
                if (shareMenuEnabled) {
					String listeningTo = "";
					Intent sendIntent = null;

					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							listeningTo = buildListeningText(item2);

							if (listeningTo.length() == 0)
							{
								listeningTo = getString(R.string.listening_to,
									AppInfo.getAppName(this, appNameResId));
							}

							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Managed dialogs: 2 is the details dialog, 3 the progress shown while details load. Android
	 * calls this once per id and onPrepareDialog before each show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch(id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Dismissing the dialog clears showingTrackInfo so it is neither
							// refilled nor saved as open.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();

				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the lookup, and removeDialog
						// discards it so the next showDialog(3) creates a fresh one; with no task
						// held nothing is cleared.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
			        		trackInfoItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

    /**
     * Fills or starts each dialog before it shows. For 2, each section (artist, album, year,
     * stream data, description) shows its heading, divider and text only when the text is
     * non-empty. For 3, it starts the lookup that ends in showTrackInfo or one of the posted
     * runnables.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
		switch(id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
						tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

					View ahv = trackInfoView.findViewById(R.id.artist_heading);
					View alv = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (ahv != null)
							ahv.setVisibility(View.VISIBLE);
						if (alv != null)
							alv.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (ahv != null)
							ahv.setVisibility(View.GONE);
						if (alv != null)
							alv.setVisibility(View.GONE);
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					ahv = trackInfoView.findViewById(R.id.album_heading);
					alv = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (ahv != null)
							ahv.setVisibility(View.VISIBLE);
						if (alv != null)
							alv.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (ahv != null)
							ahv.setVisibility(View.GONE);
						if (alv != null)
							alv.setVisibility(View.GONE);
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					ahv = trackInfoView.findViewById(R.id.year_heading);
					alv = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (ahv != null)
							ahv.setVisibility(View.VISIBLE);
						if (alv != null)
							alv.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (ahv != null)
							ahv.setVisibility(View.GONE);
						if (alv != null)
							alv.setVisibility(View.GONE);
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					ahv = trackInfoView.findViewById(R.id.shoutcast_heading);
					alv = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (ahv != null)
							ahv.setVisibility(View.VISIBLE);
						if (alv != null)
							alv.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (ahv != null)
							ahv.setVisibility(View.GONE);
						if (alv != null)
							alv.setVisibility(View.GONE);
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					ahv = trackInfoView.findViewById(R.id.description_heading);
					alv = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (ahv != null)
							ahv.setVisibility(View.VISIBLE);
						if (alv != null)
							alv.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								// The scroll is posted so it runs after the description has been
								// laid out and the scroll view has content to move through.
								sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
							}
						}
					} else {
						if (ahv != null)
							ahv.setVisibility(View.GONE);
						if (alv != null)
							alv.setVisibility(View.GONE);
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				if (trackInfoItem != null) {
					final AudioItem item = trackInfoItem;

					// Live streams: a uri other than lastBadUrl gets a StreamInfoTask2 lookup; a
					// repeat of lastBadUrl shows empty stream details straight away.
					if (item.type.isLiveStream()) {
						if (isNewUrl(item.uri)) {
							trackInfoItem = item;
                            StreamInfoTask2.ResultCallback callback = new Radio78971StreamInfoCallback(this, item);
                            StreamInfoTask2 streamInfoTask2 = new StreamInfoTask2(callback);
                            infoTask = streamInfoTask2;
                            streamInfoTask2.execute(new String[] { item.uri });
						}
						else
						{
							showTrackInfo(item, TrackInfo2.empty());
						}
					}
					else {
						trackInfoItem = item;
                        TrackInfoListener callback = new Radio78971TagInfoListener(this, item);

                        // Files in the app's assets are opened through an AssetFileDescriptor;
                        // anything else is passed to StreamInfoTask as a uri.
                        if (item.isAsset())
						{
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            infoTask = assetInfoTask;
							// Get the AssetFileDescriptor from the assets and use that in the task
							try {
								String assetName = item.uri;
								String folder = playlist.audioFolder;
								// The playlist's audio folder, when set, prefixes the asset name:
								// uri a.mp3 in folder f opens f/a.mp3.
								if (folder != null && !"".equals(folder))
									assetName = folder + '/' + assetName;

								AssetFileDescriptor fileDescriptor = getAssets().openFd(assetName);
								assetInfoTask.execute(new AssetFileDescriptor[] { fileDescriptor });
							} catch (IOException exception) {
								// If the asset cannot be opened, the lookup state is cleared and a
								// runnable shows blank details for the item.
								exception.printStackTrace();
								infoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Radio78971BlankTrackInfoRunnable(this, item));
								}
							}
						}
						else
						{
							StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { item.uri });
						}
					}
				} else {
					// With no item to look up, an error runnable is posted instead.
					if (handler != null) {
						handler.post(new Radio78971TrackInfoErrorRunnable(this));
					}
				}
				break;
			default:
				break;
		}
    }

    /**
     * -1 means no pending request; it is set from the AutoPlayTrack extra and reset once consumed.
     */
    private int autoPlayTrack = -1;
	private int lastRotation = -1;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the one in
     * showTrackInfo, run there.
     */
    private final Handler handler = new Handler();

	// Toggles the current time text on and off while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the time text between visible and invisible while paused;
			// textBlinkVisible holds the state for the next tick.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				textBlinkVisible = !textBlinkVisible;
			}
		}
	});

	private boolean textBlinkVisible = false;

	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Leaves the time text visible after stopping, so a stop during the invisible phase does not
	 * hide it; does nothing until the view has been found.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Zeroes the seek bar, looking it up first if needed, and resets the time text.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * True only with a bound cache service and a non-empty name whose path from getCachePath
	 * exists on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the service's current track. If
	 * the service holds a different playlist, it returns without change. When the service's list
	 * is the same playlist but not equal to the one shown, the current index is carried over: the
	 * old index is kept if its item matches the service's current item, else the item is searched
	 * in the new list, first by item then by uri. The service's state is copied and the list
	 * installed.
	 */
	private void inlineSetPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// Carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service index is -1 but a current item exists, and the new list
					// holds it at 2, so indexOfItem gives 2 and the new list's index becomes 2. If
					// both searches miss, -1 fails isValidIndex and the index is left alone.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOfItem(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * True when the service is present and holds the same playlist as the one shown, judged by
	 * isSamePlaylist rather than identity.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

    /**
     * The list is handed over through the manager's static current-playlist slot, which is filled
     * before startService so the SAVE action has it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78971.PlaylistManager.action.SAVE", null, Radio78971.this, Radio78971_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78971_playlist.json");
        Radio78971_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when there is none, plus the player state and
     * current index, in the activity's private preferences; commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

	/**
	 * Sets the playlist index, then, if the adapter has an item there and the service reference is
	 * held, gives the service this playlist and sends PLAY with the position. If not bound,
	 * binding again lets onServiceConnected refresh the UI; otherwise the UI refreshes now.
	 * Without a service only the index changes.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(audioService.getActionPlay(), null, Radio78971.this, audioService.getClass());
            serviceIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", position);

            startService(serviceIntent);

            // Clearing the view reference forces updateUiFromService to rewrite the title from the
            // service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateUiFromService();
            }
        }
    }

	/**
	 * Syncs title, time and buttons with the service, only when it plays this playlist. The title
	 * is written only if no title view is held yet. Pending progress runs are removed before one
	 * is posted, so repeated calls keep a single one-second loop.
	 */
	private void updateUiFromService() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int progress = audioService.getPosition();
				if (progress != -1) {
					setCurrentTimeText(TimeFormatter.format(progress));
				} else {
					setCurrentTimeText("0:00");
				}
				if (currentTimeView != null)
					currentTimeView.removeCallbacks(progressUpdater);
				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressUpdater, 1000);
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
		}
	}

	/**
	 * Shuffle and repeat choices go to a named file, separate from the getPreferences file that
	 * holds the scroll position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", Context.MODE_PRIVATE);
	}

    /**
     * Precedence: the saved PLAYLIST_MODE preference, then the shown playlist's mode, then the
     * service's, then SEQUENTIAL. A saved name must match a ShuffleMode constant, as Enum.valueOf
     * throws on unknown names.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Applies the mode to the shown playlist and the service's playlist, persists it under
	 * PLAYLIST_MODE for getPlaylistMode, and toasts only when a message is given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

		SharedPreferences prefs = getPrefs();
        if (prefs != null)
		{
     		SharedPreferences.Editor ed = prefs.edit();
        	if (ed != null)
        	{
        		ed.putString("PLAYLIST_MODE", shuffleMode.name());

			    ed.commit();
			}
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Same pattern as setPlaylistMode: the service, the shown playlist, then the REPEAT_MODE
     * preference.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
     		SharedPreferences.Editor ed = prefs.edit();
        	if (ed != null)
        	{
        		ed.putString("REPEAT_MODE", repeatMode.name());

			    ed.commit();
			}
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Handles the control buttons. Play, pause and stop need a service reference; previous and
     * next go to the service when it plays this playlist, otherwise they only move the shown
     * playlist's index and redraw the list. The shuffle and repeat indicators change the modes
     * with a toast.
     */
    @Override
    public void onClick(View view) {
		if (view == null)
			return;

    	int id = view.getId();

    	if (id == R.id.play) {
			if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent i = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                // Play resumes at the playlist's current index, or 0 with no playlist.
                i.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                startService(i);
                getEventName();
                getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent i = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
				startService(i);
			} else {
                if (playlist != null) {
                    playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent i = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
				startService(i);
			} else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
			}
		} else if (id == R.id.indicator_shuffle) {
		    // The toggle reads getPlaylistMode, so the saved preference decides the current mode
		    // ahead of the playlist's own field.
		    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
		        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
		    // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, starting
		    // from the playlist's current mode.
		    switch (playlist != null ? playlist.repeatMode : getRepeatMode()) {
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
                default:
                    break;
            }
        }
	}

    @Override
    protected void setContentView() {
    	setContentView(R.layout.audio_main);
    }

    /**
     * Keeps the text in statusText as well, so it survives recreation and feeds the stop checks in
     * AudioServiceReceiver.
     */
    private void setTrackTitle(String text) {
    	statusText = text;
    	if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
    }

	/**
	 * False for null and for the uri that last failed.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Receives a lookup's result. Clears the lookup state at once, then on the main thread closes
	 * the progress dialog, fills the detail fields and shows dialog 2.
	 */
	void showTrackInfo(AudioItem item, TrackInfo2 trackInfo2) {
		infoTask = null;
		trackInfoItem = null;

		if (handler != null) {
            final TrackInfo2 trackInfo2Final = trackInfo2;
            final AudioItem trackObj = item;
            handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
                    String newInfo = "";
                    // TrackInfo2.empty() is compared by identity, so only that exact object counts
                    // as no data.
                    if (trackInfo2Final != null && trackInfo2Final != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // Example: item title Station and song Tune give Station, two line
                        // separators, then Tune; an empty song gives Station alone.
                        String trackName = trackInfo2Final.getSongTitle();
                        if (trackName.length() > 0)
                            trackName = trackObj.title + lineSeparator + lineSeparator + trackName;
                        else
                            trackName = trackObj.title;
						trackInfoTitle = trackName;
						// A non-zero status selects the online text; listener counts and bitrate
						// follow on separate lines.
						newInfo = getString(trackInfo2Final.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, trackInfo2Final.currentListeners, trackInfo2Final.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, trackInfo2Final.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, trackInfo2Final.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, trackInfo2Final.bitrate);
                    }
                    else
					{
						trackInfoTitle = trackObj.title;
					}
					trackInfoShoutcast = newInfo;
					// Artist, album and year are set empty so onPrepareDialog hides those
					// sections; the description comes from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackObj.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(trackObj.uri);
                }
            });
		}
	}

	/**
	 * Records which sound type and row are waiting, then asks whether to open the system
	 * write-settings screen. OK launches it with the write-settings request code; Cancel or
	 * backing out clears the pending values.
	 */
	private void showWriteSettingsDialog(int permissionType, int trackIndex) {

        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogOnClickListener, dialogCancelListener);
    }

    /**
     * Sets the sound from a row once WRITE_EXTERNAL_STORAGE is held; otherwise asks for it, after
     * a rationale dialog when Android says one is due. The sound type is used as the request code,
     * which onRequestPermissionsResult maps back to a ringtone type.
     */
    private void handlePermissionAndSetRingtone(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio78971.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), dialogOnClickListener, dialogCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        } else {
            // The stored pending type equals permissionType here; the pending pair is cleared
            // after dispatch.
            switch (pendingPermissionType) {
                case RINGTONE_PERMISSION:
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RINGTONE_NOTIFICATION_PERMISSION:
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RINGTONE_ALARM_PERMISSION:
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * On a grant for one of the three codes it sets that sound type for pendingTrackIndex; a
     * denial does nothing. The pending pair is cleared in every case afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
		case RINGTONE_PERMISSION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case RINGTONE_NOTIFICATION_PERMISSION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case RINGTONE_ALARM_PERMISSION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingTrackIndex,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from the write-settings screen: if access is now granted and a request is still
     * pending, the storage-permission step resumes; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    handlePermissionAndSetRingtone(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 WRITE_SETTINGS is granted at install, so no runtime check applies.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
	        result = true;
        }
        return result;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * A missing telephony service counts as phone hardware; only PHONE_TYPE_NONE rules it out.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the share line for an item. Example: title T, artist A, year Y and URL u give T (A,
     * Y) u; with no extra fields, T followed by the URL; with no title, the uri alone. The result
     * always passes through the listening_to format, even when empty.
     */
    private String buildListeningText(AudioItem item) {
		String listeningTo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if (haveArtist || haveAlbum || haveYear) {
					listeningTo = title + " (";

					if (haveArtist) {
						listeningTo += artist;
						if (haveAlbum)
							listeningTo += ", " + album;
						if (haveYear)
							listeningTo += ", " + year;
					} else if (haveAlbum) {
						listeningTo += album;
						if (haveYear)
							listeningTo += ", " + year;
					} else if (haveYear) {
						listeningTo += year;
					}
					listeningTo += ")";
				} else {
					listeningTo = title;
				}

				if (item.hasUrl()) {
					if (listeningTo.length() > 0)
						listeningTo += " ";
					String uri = item.uri;
					listeningTo += uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				listeningTo = item.uri;
			}
		}
		return getString(R.string.listening_to, listeningTo);
	}

	/**
	 * Pause shows only while playing this playlist; play shows otherwise. The buttons are looked
	 * up lazily.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

    /**
     * Checks, in order, that external storage is mounted, the index is valid, the item is not a
     * live stream and, for a ringtone, that the device has phone hardware; each failure toasts a
     * reason. The item, audio folder and type then go to SetRingtoneService.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
						getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem selectedAudioItem = null;
            if (playlist.isValidIndex(itemIndex)) {
                selectedAudioItem = playlist.getItem(itemIndex);
            }

            if (selectedAudioItem != null) {
                if (selectedAudioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", selectedAudioItem);
                setRingtoneIntent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                setRingtoneIntent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(setRingtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Only the three RingtoneManager types are handled; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates title, time, buttons and blinking from AudioService broadcasts, ignoring all of them
	 * while the service plays another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		* Handles broadcasts from the AudioService.
		*/
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			boolean playingThisFeed = isPlayingThisPlaylist();
			if (!playingThisFeed)
				return;

			if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(intentAction)) {
				String stateName = intent.getStringExtra(
					"net.mivorio.dev260045.app408352.extra.STATE");
				intent.getIntExtra(
					"net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; Enum.valueOf throws
				// otherwise.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch(state) {
					// Preparing shows the pause button and a zero time before playback begins.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updateUiFromService();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Pause swaps the buttons back to play and starts the blinking time text.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					// A stop blanks the title unless it already shows no_track.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					default:
						break;
				}

				// The list redraws after each state change so the rows reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(intentAction)) {
				// The SEEK_POSITION extra, default 0, drives the seek bar when one is held and the
				// time text in both cases.
				if (seekBar != null) {
					int pos = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					int pos = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; text arriving while stopped blanks the title unless
				// it already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if (!"net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(intentAction)
					&& "net.mivorio.dev260045.app408352.broadcast.ERROR".equals(intentAction)) {
				// Only ERROR reaches this body; a non-null message replaces the title.
				String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		* Handles broadcasts from the SetRingtoneService.
		*/
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (!"net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
				"net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(intentAction);
			}
		}
	}

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. A template playlist
     * with the current shuffle mode and repeat off is placed in the manager's static slot first;
     * the EXPAND intent carries the resource ids and file name with save-after-expanding set, and
     * the refresh progress shows until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78971.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio78971_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio78971/radio_playlist_408352_260045_78971";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio78971_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78971_track_files);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78971_track_titles);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78971_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78971_track_types);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78971_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Expands the refresh item's action view now if the menu exists; otherwise
     * startProgressWhenReady tells onCreateOptionsMenu to do it.
     */
    private void updateRefreshAction() {
        boolean start = true;
        if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
            start = false;
        }
        startProgressWhenReady = start;
    }

    /**
     * Collapses the action view and drops any deferred request.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The max age goes to the manager as MAX_AGE_MILLISECS; the outcome arrives as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long alwaysReloadIfOlderThan) {
        Intent loadExpandIntent = new Intent("net.mivorio.dev260045.app408352.Radio78971.PlaylistManager.action.LOAD", null, Radio78971.this, Radio78971_PlaylistManager.class);
        loadExpandIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78971_playlist.json");
        loadExpandIntent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", alwaysReloadIfOlderThan);
        startService(loadExpandIntent);
    }

    /**
     * Cancels any details lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Installs lists delivered by the playlist manager service and reacts to its failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app408352.Radio78971.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the shown playlist is replaced: true when the service has no
                // list or holds the same playlist as the one being replaced.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The repeat mode carries over from the old list; shuffle comes from
                // getPlaylistMode.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio78971_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    inlineSetPlaylist(playlist);
                    setupPlaylistAdapter();

                    // A loaded list is saved again straight away; the expanded branch below does
                    // not call savePlaylist.
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateUiFromService();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
                }
            }
            else if ("net.mivorio.dev260045.app408352.Radio78971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                refreshPlaylist();
            }
            else if ("net.mivorio.dev260045.app408352.Radio78971.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio78971_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    inlineSetPlaylist(playlist);
                    setupPlaylistAdapter();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh progress is collapsed whether or not a list was delivered.
                hideRefreshAction();
            }
            else if (!"net.mivorio.dev260045.app408352.Radio78971.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app408352.Radio78971.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // collapses the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
