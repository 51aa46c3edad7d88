/*
 * Drives a screen that lists a playlist of audio tracks and radio streams and controls their
 * playback through a bound audio service. On start it binds the audio service and registers local
 * broadcast receivers. The service's state, position, now-playing text and error broadcasts then
 * update the title, the time label, the seek bar and the play/pause buttons, while a one-second
 * runnable polls the position during playback. The playlist is either built straight from resource
 * arrays or loaded and expanded by a playlist manager service; the manager's broadcasts swap in
 * the new playlist, reattach it to the audio service and rebind the list. Context-menu items set
 * ringtones after storage and write-settings permission steps, share tracks, manage cached
 * downloads, or open a track-info dialog that background metadata tasks fill. onStop releases the
 * receivers and the service binding, and saved instance state carries the dialog fields and status
 * text across recreation.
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
 * Serves as its own button click listener, playlist item-click listener and row context-menu
 * listener, so the control buttons, the playlist adapter and the list rows all call back into this
 * one instance.
 */
public class Radio78940 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Last text given to setTrackTitle. It is saved in instance state and compared with the
     * no-track string to decide whether a stop or a late now-playing broadcast should blank the
     * title.
     */
    private String statusText;
    /**
     * Found lazily by setCurrentTime. The blink timer toggles its visibility while paused, and the
     * progress updater is posted to it when there is no seek bar.
     */
    private TextView currentTimeView;
    /**
     * Seek bar, found lazily and set to null in onStop, so it is looked up again after the screen
     * restarts.
     */
    private SeekBar progressBar;
    /**
     * Set to null in playTrack and onStop. refreshPlayerState pulls the service's now-playing text
     * only while this is null, so clearing it forces exactly one title refresh on the next sync.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Replaced in every onStart by the player type stored in PodcastPreferences.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * Holds the sound type of a permission or settings request that is still in progress: 1
     * ringtone, 2 notification, 3 alarm. It is -1 when nothing is pending, and the permission
     * flows reset it to -1 once they finish or are declined.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position that the pending sound request applies to, paired with pendingRingtoneType
     * and reset to -1 together with it.
     */
    private int pendingTrackIndex = -1;
    /**
     * Set to null when the cache service connection drops.
     */
    private CacheLoader pendingListener;

    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean enabled = true;

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker, passing this screen and a fixed key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Background colour of the controls bar. It is set only when a swatch colour other than -1
     * arrives.
     */
    private int themeColor;
    /**
     * Stays -1 until onCreate replaces it with the app-name resource id. The share actions use
     * that resource for the app label when they have no track text.
     */
    int themeResId = -1;


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio78940_activity_title);
    }

    private static String getEventName() {
        // Lowercases the type name and adds a suffix, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Created while the screen is being constructed on the main thread, so runnables posted to it
     * from metadata callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * A single toast reused by showToast, which only changes its text before each show.
     */
    private Toast toast = null;
    /**
     * Both start at one default colour; applyToolbarTheme overwrites both.
     */
    private int iconColor = 0xDFFFFFFF, toolbarColor = iconColor;

    /**
     * Chooses the icon colour and tints the play, pause and stop icons and the title and time
     * texts with it. A color of -1 means no swatch colour: the toolbar theme's foreground is used
     * when the theme attribute resolves, and otherwise iconColor keeps its previous value.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarThemeAttr = ThemeUtils.getAttributeResource(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, toolbarThemeAttr));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }

        // toolbarColor starts as the icon colour. It is replaced by the theme's tint of that
        // colour only when the toolbar theme attribute resolves to a non-zero resource.
        toolbarColor = iconColor;
        int toolbarThemeAttr = ThemeUtils.getAttributeResource(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            toolbarColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, toolbarThemeAttr), iconColor);
        }

	    // Each view is null-checked, so a controls layout that lacks one of these ids is
	    // tolerated.
	    ImageView playView = findViewById(R.id.play);

	    if (playView != null) {
		    playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	    }

	    ImageView pauseView = findViewById(R.id.pause);
	    if (pauseView != null) {
		    pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	    }
	    TextView titleView = findViewById(R.id.track_title);
	    if (titleView != null) {
		    titleView.setTextColor(iconColor);
	    }
	    TextView timeView = findViewById(R.id.time_current);
	    if (timeView != null) {
		    timeView.setTextColor(iconColor);
	    }
	    ImageView stopView = findViewById(R.id.stop);
	    if (stopView != null) {
		    stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	    }
    }

    /**
     * Receives the palette colour and the colour to draw over it. A first argument of -1 leaves
     * the controls bar background as it was. The second argument goes to applyToolbarTheme, where
     * -1 falls back to the theme foreground.
     */
    @Override
    protected void onToolbarSwatchReady(int selectedSwatchColor, int selectedSwatchColorOver) {

        if (selectedSwatchColor != -1) {
            themeColor = selectedSwatchColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(themeColor);
            }
        }

        applyToolbarTheme(selectedSwatchColorOver);
    }


    @Override
    protected void setContentView()
    {
        // Sets the base layout; onCreate later inflates the radio controls into a stub inside it.
        setContentView(R.layout.audio_main);
    }

    /**
     * Mirrors audio service broadcasts onto the controls. Every broadcast is ignored unless the
     * service is playing this screen's playlist, so playback of some other playlist does not move
     * this screen's seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingThisPlaylist is false while audioService is null, so every broadcast is
            // dropped until onServiceConnected stores the service.
            if (!isPlayingThisPlaylist())
                return;
            if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant, and NullPointerException when the STATE extra is
                // missing.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // A new track is being prepared: show its title, switch to the pause button,
                    // stop any blinking left over from a pause and reset the position display to
                    // zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        // The blink runnable may have hidden the label on its last tick, so the
                        // label is forced visible after the timer stops.
                        if (blinkToggle != null && currentTimeView != null) {
                            blinkToggle.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // refreshPlayerState also reposts the one-second position updater, which
                    // stopped rescheduling itself while the service was not playing.
                    case Playing: {
                        refreshPlayerState();
                        updatePlayControls(true);
                        if (blinkToggle != null && currentTimeView != null) {
                            blinkToggle.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // While paused, the time label blinks and the play button returns.
                    case Paused: {
                        updatePlayControls(false);
                        if (blinkToggle != null) {
                            blinkToggle.start();
                        }
                        break;
                    }
                    // onStop sets progressBar to null, so the seek bar is looked up again before
                    // it is reset to zero.
                    case Stopped: {
                        if (progressBar == null) {
                            progressBar = findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayControls(false);
                        if (blinkToggle != null && currentTimeView != null) {
                            blinkToggle.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it shows something other than the
                        // no-track string, so a no-track message stays visible after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Each state broadcast ends by rebinding all rows, so row contents are redrawn
                // after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action)) {
                // The same seek value sets the seek bar progress and, once formatted by
                // TimeFormatter, the time label; without a seek bar only the label changes. A
                // missing extra reads as 0.
                if (progressBar == null) {
                    progressBar = findViewById(R.id.seekbar);
                }
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text shows the no-track string. Otherwise, if the service is
                // already stopped and the title currently shows real text, the new text is
                // replaced by an empty string, so the title stays blank while playback is stopped.
                String npText = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
                if (npText == null || npText.length() == 0) {
                    npText = getString(R.string.no_track);
                } else {
                    if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        npText = "";
                    }
                }
                setTrackTitle(npText);
            } else if (!"net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action)) {
                // An error broadcast puts its message in the title; a missing message leaves the
                // title unchanged.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored. Any other position
     * starts that track through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
	    getEventName();
	    getActivityTitleForAnalytics();
    }

	/**
	 * Decide which context-menu entries are offered. With these initial values only sharing is on.
	 * onContextItemSelected checks the same flags again before acting.
	 */
	private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false,
			shareAllowed = true, shareVisible = true;

	/**
	 * Each added item's group id encodes its action and its item id carries the playlist position;
	 * onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification sound,
	 * 3 alarm sound and 4 share. Nothing is added for an invalid position, and the track-info
	 * entry is added only when the position has an item.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio. hasTelephony counts a missing telephony
			// service as present.
			if (ringtoneAllowed && hasTelephony()) {
				contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. The first time both the
     * service and the playlist are available it is reset to -1, whether or not it actually started
     * playback.
     */
    private int autoPlayTrack = -1;

    /**
     * Ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Fields behind the track-info dialog. loadTrackInfo fills them, onPrepareDialog reads them,
     * and they are saved in instance state so the dialog can be refilled after recreation.
     */
    String trackTitle;
    String trackDescription;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    View trackInfoView;
    int trackInfoScrollY;
    /**
     * True while the track-info dialog should be visible. Its OK button and its cancel both clear
     * it.
     */
    boolean showingTrackInfo;
    /**
     * Item whose metadata is being fetched. A non-null value restored after recreation makes
     * onCreate request the stored playlist with a max age of zero when the playlist is expandable.
     */
    AudioItem pendingItem;
    /**
     * Metadata task in flight. The progress dialog's cancel and onDestroy both cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Stream address that isNewHtml rejects, which makes onPrepareDialog skip querying it. Because
     * it is volatile, a write on any thread is visible to the next read on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Called when the audio service binding completes: stores the service instance, syncs the
     * controls, reconciles the service playlist with this screen's, then handles any auto-play
     * request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The service is reached through the binder's reference object; audioService is still
            // null-checked after this lookup.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // The controls are synced first so they match whatever the service is already doing,
            // and a session paused on this playlist restarts the blinking time label.
            refreshPlayerState();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkToggle != null) {
                        blinkToggle.start();
                    }
                }
            }

            // If the service already holds a non-empty playlist that isSame as this one, this
            // screen adopts the service's instance so both share one current index and state. If
            // the service's playlist is null or empty, this screen's playlist is handed to the
            // service. A different, non-empty service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 3 is set wherever this screen hands the service a playlist,
                        // and the same value goes out as the PLAYER_TYPE extra.
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }

                // An explicit track takes precedence over autoPlayPending. It starts only when the
                // service is stopped, or paused on a different playlist, so an ongoing session of
                // this playlist is not restarted; either way the request is used up.
                // autoPlayPending plays track 0 without that state check.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSame(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last instance until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service instance, selects the service's current file, then loads this
     * screen's cache data file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get the AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

	        cacheService.setCurrentFile("audio_cache.dat");
	        cacheService.loadFile("Radio78940_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Any pending cache listener is dropped along with the connection.
            if (pendingListener != null) {
                pendingListener = null;
            }
        }
    };

    /**
     * Reconciles cache records for every playlist item with the files on disk and with the
     * playback state, and returns whether any record changed; onPostExecute then rebinds the list.
     * The activity field must be set before execute, because doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio78940 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updatedAny = false;

            // Nothing happens without a playlist and a connected cache service, and the result is
            // then false.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // With an audio service the pass also syncs playing and paused states; without
                // one, only file presence is checked.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service is on another playlist, currentItem is AudioItem.empty().
                    // isCurrent is only used together with playingThisPlaylist below, so in that
                    // case it never marks a row as current.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.playlist.size();
                    // isCancelled is checked on every iteration, so cancel(true) from onStop stops
                    // the pass between items.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A cached flag is kept only while caching is enabled and the
                                // cache file exists; otherwise it is cleared. A DOWNLOADED record
                                // without the flag gets the flag when the file exists, or drops
                                // back to NONE when it does not; both outcomes count as updates.
                                if (cacheItem.cached) {
                                    // If the local cache file no longer exists, clear the item's flag
                                    if (!(cachingEnabled && activity.isCacheFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updatedAny = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If the local cache file no longer exists, mark the item as no longer downloaded
                                    if (cachingEnabled && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updatedAny = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued records are queued again, but only
                                // for downloadable items that are not streams. A record left in
                                // PLAYING or STREAMING for an item that is not this playlist's
                                // current track is set to STOPPED.
                                if (downloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    // Download was enabled; restart any queued jobs
                                    if (item.isDownloadable() && !item.source.isStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updatedAny = true;
                                }
                            }

                            // The current item's record is then set to STREAMING or PLAYING while
                            // the service plays, or to PAUSED while it is paused; a stopped
                            // service leaves the record as it is.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState cacheState =
                                            activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                                                                  CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setItemStatus(uri, cacheState);
                                    updatedAny = true;
                                } else if (activity.audioService.isPaused()) {
                                    CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
                                    activity.cacheService.setItemStatus(uri, cacheState);
                                    updatedAny = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same file-presence rules as above, written with continue: a still-valid
                    // cached item and an uncached item that is not DOWNLOADED are skipped without
                    // counting as updates.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updatedAny = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the task uses raw AsyncTask types with Object results.
            return new Boolean(updatedAny);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Every path of doInBackground returns a Boolean, so this cast holds. Results of a
            // cancelled task are not applied.
            Boolean gotResult = (Boolean) result;
            if (!isCancelled() && gotResult) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            }
        }

    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected and onStop.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Marks a bind request in flight so onStart does not bind a second time; onStop resets it when
     * it unbinds.
     */
    private boolean serviceBinding = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Each tick flips the time label between visible and invisible. The timer is started on pause,
     * and stopped on prepare, play, stop and in onDestroy.
     */
    private BlinkTimer blinkToggle = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Visibility the next blink tick applies; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * playlistExpandable selects the playlist-manager path (load the stored file or expand) over
     * building the playlist straight from resources, and it is saved in instance state.
     * autoPlayPending asks for track 0 once the service and the playlist are both ready.
     */
    private boolean playlistExpandable, autoPlayPending;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Syncs the title, time and buttons with the service, but only while the service is playing
     * this screen's playlist. A position of -1 shows 0:00. While playing, the updater is removed
     * before it is reposted, so repeated calls leave one pending update rather than a growing
     * chain.
     */
    private void refreshPlayerState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The now-playing text is pulled only while trackTitleView is null, as playTrack
                // and onStop arrange; otherwise the broadcasts keep the title current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                setCurrentTime(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Auto-update the progress bar
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Reads the position once, shows it, and reposts itself one second later while the service
     * plays, so the updates stop on their own after a pause or stop. It posts to the seek bar when
     * there is one, and otherwise to the time label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        // The -1 also reaches the seek bar; ProgressBar clamps it to its minimum.
                        progressBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Update periodically.
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the controls and the list, restores dialog and refresh state, reads the auto-play
     * request, and then obtains the playlist in one of three ways: wait for a manager that is
     * already loading, ask the manager to load the stored file, or build the playlist from
     * resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

	    localBroadcastManager = LocalBroadcastManager.getInstance(this);

	    setToolbarTitle(R.string.Radio78940_activity_title);

	    int baseViewId = View.NO_ID;
	    // The stub with id music_controls is replaced by the radio controls layout. With NO_ID as
	    // the inflated id, the inflated root keeps the id from its own layout.
	    baseViewId = R.layout.radio_controls;

	    if (baseViewId != View.NO_ID) {
		    ViewStub stub = findViewById(R.id.music_controls);
		    if (stub != null) {
			    stub.setLayoutResource(baseViewId);
			    stub.setInflatedId(View.NO_ID);
			    View inflated = stub.inflate();
			    if (inflated == null) {
				    stub.setVisibility(View.GONE);
			    }
		    }
	    }

        // The buttons are cached in fields, and their clicks come back to onClick.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip re-measuring itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeResId == -1) {
            themeResId = AppInfo.getAppNameResId(this);
        }

	    // Set when a pending metadata item was saved; together with showingTrackInfo it forces an
	    // immediate playlist reload further down.
	    boolean refreshed = false;
	    if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            refreshed = pendingItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is pushed back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores whether refresh progress should appear once the menu exists, whether the
            // refresh action is offered at all, and which playlist path applies.
            refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionReady = savedInstanceState.getBoolean("NeedRefreshAction", false);
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);

        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	        intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Check if playlist manager is loading the playlist
        if (Radio78940_PlaylistManager.isLoadingOrExpanding(this)) {
            // It is.
            if (savedInstanceState == null) {
	            // We were just launched (rather than a configuration change or activity being recreated).	So we expect
	            // that the playlist manager will broadcast a message shortly to indicate that the playlist has been
	            // loaded from file.
	            refreshActionReady = playlistExpandable = Playlist.isExpandable(this, R.array.Radio78940_track_types,
	                    R.array.Radio78940_track_files);
            }
            // While the manager is expanding, refresh progress is shown. Before the menu exists,
            // updateRefreshAction only records that the progress should appear.
            if (Radio78940_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        } else {
            // Expandable playlists go through the manager. The value sent as MAX_AGE_MILLISECS is
            // 86400000 ms, which is 24 hours, normally, and 0 when a track-info dialog or a
            // metadata fetch is being restored.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio78940_track_types,
                    R.array.Radio78940_track_files);
            if (playlistExpandable) {
                refreshActionReady = true;
                refreshPlaylist((refreshed || showingTrackInfo) ? 0 : 86400000);
            } else {
                // Build the playlist directly from the resource arrays
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same path, modes and id are set in expandPlaylist. The id is the class name,
                // so every playlist this screen builds carries the same id.
                builder.path = "Radio78940/radio_playlist_408352_260045_78940";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio78940_track_files,
                        R.array.Radio78940_track_titles, R.array.Radio78940_track_descriptions,
                        R.array.Radio78940_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // In onCreate both playlist and audioService are still null, so getPlaylistMode
                // yields SEQUENTIAL here.
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                // Installs the adapter. Auto-play is not handled yet because audioService is still
                // null; onServiceConnected handles it later.
                updatePlaylistView();
            }
        }

	    // The hardware volume keys then adjust the music stream while this screen is shown.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // Stores the display's rotation at creation time.
            rotation = display.getRotation();
        }

        // Applies the theme-derived tint before any swatch colour arrives.
        applyToolbarTheme(-1);

    }

    private int rotation = -1;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again into the same container after a delayed ad load.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Reads the player type preference, binds the audio service once, registers the three local
     * receivers if they are not registered yet, and syncs the controls. onStop undoes the binding
     * and the registrations.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding prevents a second bind while the first is still connecting. The bind
        // intent carries the START action and player type 3.
        if (!serviceBound && !serviceBinding) {
            // Bind AudioService
            serviceBinding = true;
            Intent bindPodcastIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.START", null, this, AudioService.class);
            bindPodcastIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
            bindService(bindPodcastIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created once per start; onStop unregisters them and sets them to null, so
        // the next onStart registers new ones.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

	    if (ringtoneReceiver == null) {
		    IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
		    intentFilter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
		    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    ringtoneReceiver = new SetRingtoneReceiver();
		    if (ringtoneReceiver != null) {
			    localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		    }
	    }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.Radio78940.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78940.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78940.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // audioService survives onStop, so after a restart the controls reflect the service
        // immediately; on a first start onServiceConnected does this instead.
        refreshPlayerState();
    }

    /**
     * Play hands this screen's playlist to the service and starts it at the playlist's current
     * index; pause and stop send service actions. Previous and next go through the service only
     * while it plays this playlist, and otherwise they just move the local index. Shuffle toggles
     * between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {

            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, index 0 is sent.
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                    startService(intent);
		            getEventName();
		            getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist being true guarantees audioService is non-null here.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                    default:
                }
            }
        }
    }

    /**
     * The shuffle and repeat choices are stored in this named preference file under PLAYLIST_MODE
     * and REPEAT_MODE.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode comes from this screen's playlist first, then from the service, then defaults to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The repeat mode is read from this screen's playlist; with no playlist it reports OFF.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which can be a
     * different object. It then persists the mode with commit, which writes synchronously, and
     * shows the toast if there is one.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service receives the mode through its own setter, while the local playlist field is set
     * directly.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Creates the adapter on first use, or swaps the playlist into the existing adapter, then
     * scrolls to the row saved by savePlaylistPosition. If the service is connected it also
     * handles an auto-play request, starting it only when the service is stopped or paused on
     * another playlist.
     */
    private void updatePlaylistView() {

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio78940));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences uses a file private to this activity class, so listIndex is kept per
        // screen.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Moves the playlist's current index. Then, if the adapter has an item at that position and
     * audioService is set, it hands over the playlist and sends the play action with the index.
     * Without a service the index still moves but nothing is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the title view makes the next refreshPlayerState pull the new now-playing
            // text.
            trackTitleView = null;
            // onStop keeps audioService but unbinds, so this case rebinds with the same play
            // intent; onServiceConnected then syncs the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerState();
            }
        }
    }

    /**
     * Puts a playlist built with only this screen's path, modes and id into the manager's current
     * slot. It then asks the manager to expand that playlist from the resource arrays and save the
     * result to the JSON file, and shows refresh progress. The outcome arrives as
     * PLAYLIST_EXPANDED or as an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78940.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio78940_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio78940/radio_playlist_408352_260045_78940";
	    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio78940_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78940_track_files);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78940_track_titles);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78940_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78940_track_types);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78940_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Asks the manager to load the JSON file with the given max age. The result arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver start an expansion.
     */
    private void refreshPlaylist(long maxAgeMilliseconds) {
	    Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78940.PlaylistManager.action.LOAD", null, this,
	            Radio78940_PlaylistManager.class);
	    intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78940_playlist.json");
	    intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
	    startService(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and the current track are stored each time the screen leaves the
        // foreground.
        savePlaylistPosition();

        retainingInstance = false;

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the instance is being retained for a configuration change; the next onPause
        // clears the mark.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the playlist to its JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78940.PlaylistManager.action.SAVE", null, this,
                Radio78940_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78940_playlist.json");
        // The playlist is put into the manager's current slot before the save request is sent.
        Radio78940_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, and also the player
     * state name and current index when a playlist exists.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * The comparison uses isSame, not reference equality.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * A null or empty name, or no cache service, counts as no file.
     */
    private boolean isCacheFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Makes the service use the given playlist, keeping the service's current track selected in it.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever the service already had a
                // playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Looks up the time label on first use and skips the update when the layout has no such view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text is still saved in instance
     * state.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }

	/**
	 * Handles the options menu. An item not handled here, or a repeat choice made without a
	 * playlist, falls through to the superclass. Shuffle choices are applied and still passed on,
	 * because handled is reset to false after them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = true;

		int itemId = menuItem.getItemId();
		if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

		} else if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        } else if (itemId == R.id.share) {

			// Prefers the service's now-playing text when the service has a track, appending the
			// uri for link items: title "X" with a link item gives the listening_to text for "X",
			// a space, then the uri. Without a service track, the text describes this playlist's
			// current item.
			String shareText = "";

			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, trackTitle);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isLink()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			} else {
				if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						// getNowPlayingText wraps even an empty description in the listening_to
						// string.
						shareText = getNowPlayingText(playlist.getCurrentItem());
					}
				}
			}

			// When no track text was found, the listening_to string is built with the app label
			// instead.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppInfo.getLabel(this, themeResId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);

			startActivity(intent);

		} else if (itemId == R.id.refresh) {
			// The scroll position is stored before the expansion replaces the list.
			savePlaylistPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();

		} else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}

		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}

		} else if (itemId == R.id.shuffle_mode_off) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			handled = false;
		} else if (itemId == R.id.shuffle_mode_on) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			handled = false;
		} else {
			handled = false;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(menuItem)) {
				return true;
			}
		}

		return handled;
	}

	/**
	 * The item id is the playlist position and the group id is the action, as set in
	 * onCreateItemContextMenu. Groups 1 to 3 set a sound once write-settings access exists, and
	 * otherwise ask for that access first. Groups 11 to 19 cover download-and-play, queueing,
	 * cancelling, playing, pausing, stopping, rewinding and deleting cached files. Other groups go
	 * to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

    	int position = menuItem.getItemId();

    	// NO_POSITION as the item id means no row, so the superclass handles the item.
    	if (position == RecyclerView.NO_POSITION) {
    		return super.onContextItemSelected(menuItem);
	    }

		switch (menuItem.getGroupId()) {
			case 1:
				// The item is consumed even when its flag is off; in that case nothing happens.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneOrSound(1, position);
					} else {
						showWriteSettingsDialog(1, position);
					}
				}
				return true;

			case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
	                    setRingtoneOrSound(2, position);
                    } else {
	                    showWriteSettingsDialog(2, position);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
	                    setRingtoneOrSound(3, position);
                    } else {
	                    showWriteSettingsDialog(3, position);
                    }
                }
                return true;

            // Shares the selected row's description, falling back to the app label. A missing item
            // or playlist shows an error toast instead.
            case 4: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String shareText = getNowPlayingText(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getLabel(this, themeResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            // Storing the item and then showing the progress dialog starts the fetch, because
            // onPrepareDialog launches the metadata task for pendingItem.
            case 6: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.source.isStream();
                        this.pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            // Builds a PendingIntent that plays this position with player type 3 and carries
            // another PendingIntent that reloads the playlist file. It hands that intent to the
            // cache download, either directly or through a DOWNLOAD intent with AUTOPLAY set. Each
            // PendingIntent gets a fresh request code from IdGenerator, so requests for different
            // items do not share one PendingIntent.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.source.isStream()) {
                        int requestCode = IdGenerator.next();

                        Playlist itemList = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                        if (itemList != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", itemList.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio78940_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", title);
                        }

                        Intent playlistLoadIntent = Radio78940_PlaylistManager.createLoadIntent(this, "Radio78940_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // A null PendingIntent leaves nothing to start, so an error toast is
                        // shown.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Queues a download without playing it, but only for downloadable items that are not
            // streams.
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.source.isStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(item.uri);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            }
            // Cancelling requires a connected cache service.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            }
            // Both groups start the track through playTrack, the same path as a row tap.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the service is on this playlist and the row is its
            // current track.
            case 16:
                if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            // Resets the saved progress to 0. For the current track of this playlist the service
            // position is reset as well; for any other row only the cache progress is reset, and
            // only when a cache service is connected. The rows are rebound only when something was
            // reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updateItemIcons = false;
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        updateItemIcons = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        updateItemIcons = true;
                    }
                    if (updateItemIcons) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // the service is not connected.
            case 19:
                if (playlist != null) {
	                AudioItem item = playlist.getItem(position);
	                if (item != null) {
		                if (cacheService != null) {
			                cacheService.delete(item.uri);
		                } else {
			                Intent deleteIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE",
					                null, getApplicationContext(), AudioCacheService.class);
			                deleteIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", item.uri);
			                startService(deleteIntent);
		                }
	                }
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Records the pending request, then checks WRITE_EXTERNAL_STORAGE. Without it, either a
     * rationale dialog leads to the request or the request is made directly. The type (1, 2 or 3)
     * doubles as the request code, so onRequestPermissionsResult knows which sound to set. With
     * the permission granted, the sound is set at once and the pending values are cleared.
     */
    private void setRingtoneOrSound(int type, int index) {
		pendingRingtoneType = type;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				                                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					                                                       android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio78940.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						}
				);

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {

			// Permission has already been granted
			switch (type) {
				// Maps the menu type to the RingtoneManager type: 1 ringtone, 2 notification, 3
				// alarm.
				case 1:
					startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

    /**
     * Request codes 1 to 3 match the types used when requesting, and on a grant the stored track
     * index is used. The pending values are cleared afterwards for every code, including codes
     * passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;

    }

    /**
     * Maps a RingtoneManager type to its display label. Any other value throws, and the callers
     * here pass only the three types used in startSetRingtone.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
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

    /**
     * Checks before starting SetRingtoneService: external storage must be mounted, the index must
     * be valid, the item must not be a live stream, and a ringtone needs telephony. Each failure
     * shows a toast instead.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        // Launch SetRingtoneService with the selected track and ringtone type

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.source.isStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if ( !hasTelephony()
                        && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
     * sync, unbinds the service, unregisters the receivers and stops the position updater. The
     * title view and seek bar references are dropped so they are looked up again later.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio78940_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        progressBar = null;

        // In case it isn't already done
        hideRefreshAction();

    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completion path for metadata fetches: clears the task and the pending item, then, on the UI
     * thread, closes the progress dialog, fills the dialog fields and shows the track dialog. With
     * stream info, the title is followed by the stream's title after a blank line, and a block
     * lists online status, listeners, peak, maximum and bitrate. Without it, only the item's title
     * and description appear.
     */
    void loadTrackInfo(final AudioItem item, final TrackInfo2 shoutcastInfo) {

        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String title, shoutcast;

                    // Compares by reference with the object returned by TrackInfo2.empty(), so
                    // only that exact object counts as no info.
                    if (shoutcastInfo != null && shoutcastInfo != TrackInfo2.empty()) {
                        title = shoutcastInfo.getTitle();
                        String newLine = System.getProperty("line.separator");

                        if (title.length() > 0) {
                            title = item.title + newLine + newLine + title;
                        } else {
                            title = item.title;
                        }

                        shoutcast = getString(shoutcastInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);

                    } else {
                        title = item.title;
                        shoutcast = "";
                    }

                    trackTitle = title;
                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK);

                    isNewHtml(item.uri);

                }
            });
        }
    }

    /**
     * Empty or null messages are ignored. The toast is created once with empty text, and only its
     * text changes on later calls.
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
     * Shows pause instead of play only when the service is playing and it plays this playlist; the
     * stop button is left alone.
     */
    private void updatePlayControls(boolean isPlaying) {
        isPlaying = isPlaying  && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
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
	 * The track dialog inflates the info layout and keeps it in trackInfoView for onPrepareDialog.
	 * The progress dialog cancels the metadata task when the user dismisses it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
            case DIALOG_TRACK: {

                LayoutInflater factory = LayoutInflater.from(this);
                int layoutId = R.layout.audio_track_info;
                View trackInfo = factory.inflate(layoutId, null);
                trackInfoView = trackInfo;

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfo)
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
                });

                return builder.create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // State is cleared only when a task exists; otherwise the cancel just
                        // closes the dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pd;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before each showing. For the track dialog it fills each section and hides a section's
     * heading, divider and text together when its value is empty. For the progress dialog it
     * starts the fetch for pendingItem: a stream uses StreamInfoTask2 unless its address failed
     * before, an asset opens a file descriptor, and any other item uses StreamInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or null title shows the no-title string.
                    tv.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                }

                View heading, line;
                TextView textView;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll to saved position once the text has been laid out
                        ScrollView view = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (view != null) {
                            // The final copy lets the posted runnable capture the scroll view.
                            final ScrollView scrollView = view;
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Item could be a stream.
            final AudioItem item = this.pendingItem;
            if (item != null) {
	            if (item.source.isStream()) {

                    String address = item.uri;
                    // Only query the stream if its address didn't fail before
                    if (isNewHtml(address)) {
                        this.pendingItem = item;
                        StreamInfoTask2.ResultCallback listener = new Radio78940_ResultCallback(this, item);
                        StreamInfoTask2 task = new StreamInfoTask2(listener);
                        metadataTask = task;
                        task.execute(new String[] {address});
                        return;
                    } else {
                        // A previously failed address skips the query, and the dialog shows the
                        // basic item info at once.
                        loadTrackInfo(item, TrackInfo2.empty());

                        return;
                    }
                }

                this.pendingItem = item;
                TrackInfoListener listener = new Radio78940_TrackInfoListener(this, item);

                if (item.isAsset()) {
                    // A file in assets; read its metadata through an AssetFileDescriptor
                    AssetInfoTask task = new AssetInfoTask(listener);
                    metadataTask = task;
                    try {
                        String trackFile = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is folder/file when the playlist has a non-empty folder,
                        // otherwise the file alone. Example: folder "a" and uri "b.mp3" opens
                        // "a/b.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + trackFile : trackFile;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio78940_ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                StreamInfoTask task = new StreamInfoTask(listener);
                metadataTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, an error runnable is posted instead of a fetch.
            if (handler != null) {
                handler.post(new Radio78940_TrackInfoErrorRunnable(this));
            }
        }

    }

    /**
     * True for any non-null address other than lastBadHtml; null is never new. While lastBadHtml
     * is null, every non-null address counts as new.
     */
    private boolean isNewHtml(String address) {
        if (address != null && !address.equals(lastBadHtml)) {
            return true;
        } else
            return false;
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise no offset
     * is stored, and it restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionReady);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * When an expandable playlist returns from the background, the manager's last status decides
     * the update: EXPANDED starts a new expansion, and SAVED a reload with the 24-hour max age.
     */
    @Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio78940_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				refreshPlaylist(86400000);
			}
		}
	}

	/**
	 * Stops the blink timer, cancels any metadata fetch and drops the pending item and service
	 * reference before the superclass runs.
	 */
	@Override
	protected void onDestroy() {
		blinkToggle.stop();
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	// Refresh action

	private boolean refreshProgressShown, refreshActionReady;
	/**
	 * refreshProgressShown records a progress request made before the menu existed;
	 * refreshActionReady decides whether the refresh item stays in the menu.
	 */
	private  MenuItem refreshMenuItem;

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise records the request
	 * so onCreateOptionsMenu can replay it.
	 */
	private void updateRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressShown = false;
		} else {
			refreshProgressShown = true;
		}
	}

	/**
	 * Collapses the refresh action view if the menu exists, and always clears the deferred
	 * progress request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressShown = false;
	}

	/**
	 * When sharing is visible, the share item is pinned to the action bar with its icon; otherwise
	 * it is removed. The refresh item is kept only when refreshActionReady, and a deferred
	 * progress display is replayed. Finishes with a superclass overload that takes the inflater
	 * and false.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

	    if (refreshActionReady) {
		    refreshMenuItem = menu.findItem(R.id.refresh);
	        if (refreshProgressShown) {
	        	updateRefreshAction();
	        }
	    } else {
			refreshMenuItem = null;
		    menu.removeItem(R.id.refresh);
	    }
	    return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Request code 50 returns from the write-settings screen that showWriteSettingsDialog opens.
	 * If access is now granted, the pending sound request is retried; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent resultIntent) {
		if ( requestCode == 50 ) {
			if (!canWriteSettings()) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			} else {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setRingtoneOrSound(pendingRingtoneType, pendingTrackIndex);
				}
			}
		}
		super.onActivityResult(requestCode, responseCode, resultIntent);
	}

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant.
     */
    private void showPermissionDialog(String messageText, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog create = builder
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
	            .setOnCancelListener(cancelListener)
                .create();

        create.show();

    }

 	/**
 	 * A missing telephony service counts as having telephony; only PHONE_TYPE_NONE means none.
 	 */
 	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before API 23 the write-settings permission has no runtime check, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Records the pending request, then explains why write-settings access is needed. OK opens the
	 * system screen, and a negative button or cancel clears the pending values.
	 */
	private void showWriteSettingsDialog(int type, int trackPosition) {
		this.pendingRingtoneType = type;
		this.pendingTrackIndex = trackPosition;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								{
									// Opens the system write-settings screen for this package's
									// own entry, using the package: URI scheme.
									intent.setData(Uri.parse("package:"
											+ "net.mivorio.dev260045.app408352"));
									startActivityForResult(intent, 50);
								}
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Builds "title (artist, album, year)" from the parts that are present, appends the uri for
	 * link items, and uses the uri alone when there is no title. Example: title T, no artist,
	 * album A, year Y gives "T (A, Y)", which is then formatted into listening_to.
	 */
	private String getNowPlayingText(AudioItem item) {
		String result = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				result = item.title;
				String lead = item.artist;
				String assistants = item.album;
				String secondTitle = item.year;
				boolean gotLead = lead != null && lead.length() > 0;
				boolean gotAssistants = assistants != null && assistants.length() >0;
				boolean gotSecondTitle = secondTitle != null && secondTitle.length() > 0;
				if (gotLead || gotAssistants || gotSecondTitle) {
					result += " (";
					if (gotLead) {
						result += lead;
						if (gotAssistants) {
							result += ", " + assistants;
						}
						if (gotSecondTitle) {
							result += ", " + secondTitle;
						}
					} else if (gotAssistants) {
						result += assistants;
						if (gotSecondTitle) {
							result += ", " + secondTitle;
						}
					} else if (gotSecondTitle) {
						result += secondTitle;
					}
					result += ")";
				}
				if (item.isLink()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}
			} else {
				String filename = item.uri;
				if (filename != null && filename.length() > 0) {
					result = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Handles playlist manager broadcasts. LOADED and EXPANDED replace this screen's playlist with
	 * the manager's current one while keeping the repeat and shuffle modes of the playlist being
	 * replaced; NOT_LOADED falls back to an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev260045.app408352.Radio78940.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed against the old playlist before it is replaced. A service without a
				// playlist counts as the same.
				boolean samePlaylist = audioService != null
						&& (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSame(playlist));

				// Playlist loaded OK so update the UI with the playlist data
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				// The modes are read before the replacement, from the old playlist, or from the
				// service or the defaults when there was none.
				Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();

				Playlist filePlaylist = Radio78940_PlaylistManager.getCurrentPlaylist();

				if (filePlaylist != null) {
					playlist = filePlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					attachPlaylistToService(playlist);

					updatePlaylistView();

					// The loaded playlist is saved back through the manager straight away.
					savePlaylist();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// The controls then follow the service if it plays this playlist, and a paused
					// session restarts the blinking time label.
					refreshPlayerState();
					if (audioService != null
							&& isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkToggle != null) {
							blinkToggle.start();
						}
					}

		        }
			}
			else if ("net.mivorio.dev260045.app408352.Radio78940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The PlaylistManager was not able to load the playlist, so expand it from the resources.
				expandPlaylist();
			}
			else if ("net.mivorio.dev260045.app408352.Radio78940.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = audioService != null
						&& (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSame(playlist));

				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();

				Playlist expandedPlaylist = Radio78940_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					attachPlaylistToService(playlist);

					updatePlaylistView();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

                // The expansion has finished, so the refresh progress is hidden whether or not the
                // manager returned a playlist.
                hideRefreshAction();

            }
            else if (!"net.mivorio.dev260045.app408352.Radio78940.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app408352.Radio78940.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error hides the refresh progress; load and save errors leave
                // the screen unchanged. valueOf throws for a status name that is not a
                // PlaylistStatus constant.
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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
