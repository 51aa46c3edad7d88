/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService and downloads through an AudioCacheService. onStart
 * binds the playback service and registers three local broadcast receivers, and onStop saves,
 * unbinds and unregisters them. The playlist either comes straight from resource arrays in
 * onCreate or arrives later: a LOAD or EXPAND intent goes to the playlist manager service, and
 * PlaylistManagerReceiver takes the playlist from its static hand-off. Most display updates first
 * check that the service holds this same list, because the service outlives the screen. Context
 * menu group ids select ringtone, share, track info and cache actions, and the ringtone actions
 * pass through permission dialogs and a settings screen before SetRingtoneService runs.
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
 * Activity for one radio playlist. It is its own click listener for the player buttons and its own
 * row-click and row context-menu listener for the PlaylistAdapter, so all user input ends up in
 * onClick, onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio78941 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Managed dialog ids passed to showDialog: the track-info dialog is built in onCreateDialog
     * and filled in onPrepareDialog each time it is shown, and the progress dialog starts the info
     * fetch from onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists so it can be saved
     * under "StatusText" and compared with the no_track string when playback stops.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set only by cacheConnection.onServiceConnected; while it is null, cache actions fall back to
     * sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Track-info dialog body inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Track-info dialog content. showTrackInfo writes these fields, onPrepareDialog renders them,
     * and they round-trip through the instance-state bundle so a recreated activity shows the same
     * dialog text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set when the track-info context entry is chosen, read by
     * onPrepareDialog to start the fetch, cleared when the result is shown or the fetch is
     * cancelled, and saved as "GettingTrackInfo".
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch task; the progress dialog's cancel and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask currentTask;
    /**
     * Compared by hasNewHtml against a stream uri and saved under the "LastBad7Html" key; volatile
     * makes a write from any thread visible to the others.
     */
    volatile String lastHtml;
    /**
     * True when the resource arrays need expansion by the playlist manager; it decides whether the
     * list is loaded through the manager, saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first moment both the playlist and the service are available, track 0 is
     * played; each path that checks it clears it afterwards.
     */
    private boolean needsPlaylistSync;
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * Refresh menu item; null until the options menu is created or when the menu has no refresh
     * entry. showRefreshAction and hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh-progress request made before the menu existed, so onCreateOptionsMenu
     * can replay it; it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh entry stays in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; its OK and cancel handlers clear
     * it, and onCreate uses it to choose a zero max age when loading.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader realDialogHelper;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resource id of the app name, filled lazily in onCreate; the share fallbacks pass it to
     * AppInfo.getAppName.
     */
    int appTitleIndex = -1;
    /**
     * Ringtone request waiting on a permission: type 1 ringtone, 2 notification, 3 alarm, plus the
     * playlist index; -1 in both means nothing pending. They carry the request across the
     * rationale dialog, the permission prompt and the settings screen.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the visible one instead
     * of queueing another.
     */
    private Toast toast = null;
    /**
     * Tint for the player controls; applyControlsColor overwrites both fields from the theme or
     * the toolbar swatch.
     */
    private int controlsColor = -536870913;
    private int controlsSecondaryColor = -536870913;
    /**
     * serviceBound is set in onServiceConnected; bindRequested is set as soon as bindService is
     * called, so onStart and playTrack do not bind twice while the connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu; entries are added and handled only when the matching
     * flag is true. With these defaults, a row menu offers track info and share.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    private boolean titleBlinkVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on that thread;
     * showTrackInfo and the info error path post UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Index from the "AutoPlayTrack" extra, or -1. It is consumed exactly once, by whichever of
     * onServiceConnected and populateList first finds both the playlist and the service present.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        // When the service connects, it takes the service instance from the binder, refreshes the
        // controls and reconciles the service's playlist with this screen's, then runs any pending
        // autoplay.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            syncPlaybackUi();
            // A service already paused on this list gets the blinking elapsed time as soon as the
            // screen reconnects.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If the service already holds a non-empty copy of the same list, the activity adopts
            // the service's instance so that current index and player state come from playback. An
            // empty or missing service list is replaced by this one, and a different non-empty
            // list is left alone.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    //  The service has no playlist loaded yet, so hand it this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Autoplay starts only when the service is stopped or is paused on another list,
                // so an active session on this list is not restarted. The index is cleared either
                // way, and the return skips the track-0 sync because autoplay already covers it.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    needsPlaylistSync = false;
                    return;
                }
                if (needsPlaylistSync) {
                    playTrack(0);
                    needsPlaylistSync = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadFile("Radio78941_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the cache helper reference when the cache service goes
            // away.
            cacheBound = false;
            realDialogHelper = null;
        }
    };

    //  Blinks the elapsed time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the elapsed-time view between visible and invisible; titleBlinkVisible
        // holds the state to apply on the next tick. Playback handlers force the view visible
        // again when they stop the timer.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                int visibility = (titleBlinkVisible) ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        // Once-a-second progress tick. It reads the service position, shows it, and reposts itself
        // only while the service is playing, so it stops by itself after a pause or stop. A
        // position of -1 shows "0:00".
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int newPosition = audioService.getCurrentPosition();
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        setTimeText(TimeFormatter.format(newPosition));
                    } else {
                        seekBar.setProgress(newPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    // With no seek bar only the time text is updated; setTimeText has already
                    // looked up timeCurrentView, which the repost uses.
                    int newPosition = audioService.getCurrentPosition();
                    if (newPosition != -1) {
                        setTimeText(TimeFormatter.format(newPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item as the title followed by whichever of artist, album and year
     * are non-empty, in parentheses and comma-separated. For example, title "Song", artist "A", no
     * album and year "1999" give "Song (A, 1999)", and album only gives "Song (B)". URL items get
     * a space and the uri appended. With no title the uri alone is used, and the result is always
     * wrapped in the listening_to format string.
     */
    private String getShareText(AudioItem item) {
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
                // Parentheses are added only when at least one detail exists; a bare title stays
                // as it is.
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
                // For a URL item with an empty title the uri is appended with no leading space.
                text = item.isUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request, then checks the external-storage write permission. If it is missing,
     * the user either sees a rationale whose OK button requests it, or is asked directly; the
     * request code is the type, so onRequestPermissionsResult knows which sound to set. If it is
     * already granted, the type maps to the RingtoneManager constant at once, and the pending
     * fields are cleared.
     */
    private void setAsSoundWhenPermitted(int type, int playlistIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = playlistIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The request code is read from pendingPermissionType when
                                        // OK is pressed, so it is still the type recorded above.
                                        ActivityCompat.requestPermissions(Radio78941.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any button other than OK, drops the pending
                                        // request so a later permission or settings result does
                                        // nothing.
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Type 3 maps to TYPE_ALARM, whose value 4 is the one getSoundTypeName and
            // onRequestPermissionsResult use for the alarm.
            switch (type) {
            case 1:
                setAsSound(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(playlistIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the age limit as
     * its max-age extra. The reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver; NOT_LOADED starts an expansion.
     */
    private void loadPlaylistIfStale(long millisecondAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78941.PlaylistManager.action.LOAD", null, this,
                Radio78941_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78941_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecondAge);
        startService(intent);
    }

    /**
     * The same click listener serves both buttons, so the listener must tell OK from Cancel by its
     * which argument; the cancel listener covers back and outside taps, which fire no button.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Receives a fetch result. The task and pending item are cleared at once, and the dialog work
     * is posted to the handler. There the progress dialog is removed, the title is built as the
     * item title plus two line separators plus the stream title when one exists, and five lines of
     * stream status are added. Artist, album and year are blanked so onPrepareDialog hides them,
     * and the info dialog opens at scroll 0.
     */
    void showTrackInfo(final AudioItem pendingAction, final TrackInfo2 trackInfo) {
        currentTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo = "";
                    // The empty marker is recognised by reference against the instance
                    // TrackInfo2.empty() returns; with no info only the item title and description
                    // are shown.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackInfo.getTitle().length() > 0) {
                            trackInfoTitle = pendingAction.title + lineSeparator + lineSeparator + trackInfo.getTitle();
                        } else {
                            trackInfoTitle = pendingAction.title;
                        }
                        shoutcastInfo += (trackInfo.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        shoutcastInfo += lineSeparator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        shoutcastInfo += lineSeparator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        shoutcastInfo += lineSeparator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        shoutcastInfo += lineSeparator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = pendingAction.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pendingAction.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Radio78941.this.showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(pendingAction.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to both the activity's playlist and the service's playlist, which
     * may be separate objects. It stores the mode name under PLAYLIST_MODE, which getPlaylistMode
     * reads first, using commit so it is written before returning. A toast appears only for a
     * non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Sets the repeat mode on the service and the local playlist and stores its name under
     * REPEAT_MODE with commit; the toast rule is the same as for shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Shows pause instead of play only when playback is active and the service holds this list;
     * otherwise play is visible, even if another list is playing. The button views are looked up
     * lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastHtml. For example, with lastHtml null, any
     * non-null uri gives true. onPrepareDialog uses it to choose between fetching live-stream info
     * and showing the empty result.
     */
    private boolean hasNewHtml(String newHtml) {
        boolean is = (newHtml != null) && (!newHtml.equals(lastHtml));
        return is;
    }

    /**
     * Requires the cache service, a non-empty name and an existing file at the cache path the
     * service reports for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Records the pending request and explains why the system write-settings permission is needed.
     * OK opens the settings screen for this package with REQUEST_CODE_WRITE_SETTINGS, and
     * onActivityResult then continues with the storage-permission step. Cancel or back clears the
     * pending request.
     */
    private void requestWriteSettingsThenSetAs(int type, int playlistIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = playlistIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;

                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /**
     * Empty or null messages are ignored.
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

    //  Hands the loaded playlist to the audio service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. If the service holds an equal list, or
        // no list at all, the new list is installed directly, copying player state when there is a
        // service list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    // A service playing some unrelated list keeps it; the new list is only handed
                    // over when it describes the same playlist.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Finds the index to carry over. The service's index is kept if its item still
                    // matches the playing item; otherwise the playing item is searched for in the
                    // new list, first as an item and then by uri. For example, if the service
                    // index 3 no longer matches and the item is found at 5, the new list's current
                    // index becomes 5; an index of -1 leaves it unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void applyControlsColor(int color) {
        // -1 means no explicit color: the control color comes from the toolbar theme, and
        // controlsColor keeps its previous value if no theme is set. The secondary color is
        // derived from the theme and the chosen color.
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getControlColor(ThemeUtils.getThemeContext(this, themeResId));
                controlsColor = color;
            }
        } else {
            controlsColor = color;
        }
        controlsSecondaryColor = controlsColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            controlsSecondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, themeResId), controlsColor);
        }
        // SRC_IN keeps each icon's shape and replaces its pixels with the control color; the title
        // and time texts take the same color.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlsColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlsColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, that there is a playlist and a valid item,
     * that the item is not a live stream, and that a ringtone has a phone. Only then does it start
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type; each
     * failure gives a long toast. The service reports back with broadcasts to SetRingtoneReceiver.
     */
    private void setAsSound(int playlistIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(playlistIndex)) {
                    item = playlist.getItem(playlistIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1 is TYPE_RINGTONE; a device with no phone type cannot use a ringtone,
                    // so only that type is refused here.
                    if (!isPhoneAvailable() && ringtoneType == 1) {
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
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Sets the playlist's current index first, so the list handed to the service already points at
     * the requested track. Then it sends the play action with TRACK_INDEX. Nothing happens unless
     * the adapter has an item at that index and the service is connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next syncPlaybackUi look it up again and
            // set the new now-playing title, because it only writes the title when this view is
            // null.
            trackTitleView = null;
            // Without a live binding it binds with the play intent and returns; onServiceConnected
            // then refreshes the display.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    /**
     * The text is stored before the view lookup, so it is remembered even when the layout has no
     * title view.
     */
    private void setTrackTitle(String content) {
        statusText = content;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(content);
        }
    }

    /**
     * Maps RingtoneManager types to display names: 1 ringtone, 2 notification, 4 alarm. Any other
     * value throws IllegalArgumentException, so callers must pass TYPE_ALARM (4), not the menu
     * type 3.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameResId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    nameResId = R.string.ringtone;
                    break;
                case 2:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    /**
     * Returns "radio_event": the literal is lower-cased and given the suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion. It builds an empty playlist shell with this screen's path, the
     * stored shuffle mode and repeat off, and hands it to the manager through its static slot. It
     * then sends EXPAND with the four resource array ids, asking for a save afterwards. The
     * manager answers with PLAYLIST_EXPANDED or an ERROR_EXPANDING status, which ends the refresh
     * progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78941.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio78941_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio78941/radio_playlist_408352_260045_78941";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio78941_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78941_track_files);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78941_track_titles);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78941_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78941_track_types);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78941_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position saved under "listIndex". It does nothing before onCreate has found the list
     * view.
     */
    private void populateList() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_radio78941));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedFirstVisiblePosition = prefs.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(savedFirstVisiblePosition);
            }
        }

        // Same autoplay rule as onServiceConnected: whichever of the playlist and the service
        // arrives second starts the pending track. A pending autoplay index takes precedence over
        // the track-0 sync, and both are cleared after use.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentTrack)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                needsPlaylistSync = false;
            } else if (needsPlaylistSync) {
                boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentTrack)) {
                    playTrack(0);
                }
                needsPlaylistSync = false;
            }
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, separate from getPreferences,
     * which holds this activity's list position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins; valueOf throws IllegalArgumentException if the stored name
     * matches no constant. With nothing stored, the mode comes from the playlist, then the
     * service, then defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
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
     * Saves the first fully visible row, using 0 when none is fully visible (NO_POSITION),
     * together with the playlist's player state name and current index. Nothing is saved before
     * the layout manager exists.
     */
    private void saveListState() {
        if (trackLayoutManager != null) {
            int firstVisiblePosition = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * Despite its name, it checks only that the service holds the same list as this screen, not
     * that audio is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M the write-settings permission is granted at install, so only M and later
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean isPhoneAvailable() {
        //  True when there is no telephony service or the device reports a phone type.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as available.
        boolean available = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return available;
    }

    /**
     * With the menu item present, its action view is expanded now; otherwise the request is kept
     * in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapsing needs the menu item, but the pending flag is cleared in any case, so a later menu
     * creation does not show stale progress.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    private void syncPlaybackUi() {
        //  The service persists across activities, so only update the display
        //  when it plays this playlist.
        if (audioService != null && isPlayingThisPlaylist()) {
            // The title is written only when the cached title view is null, meaning on the first
            // sync after start or after playTrack cleared it.
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getCurrentPosition();
                setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

                // Removing the progress tick before posting keeps at most one copy scheduled,
                // however often this runs.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Puts the current playlist into the manager's static slot before sending SAVE, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78941.PlaylistManager.action.SAVE", null, this,
                Radio78941_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78941_playlist.json");
        Radio78941_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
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

    /**
     * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id is the row position; onContextItemSelected decodes both. The ringtone
     * entry also needs a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78941_activity_title);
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
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    setAsSoundWhenPermitted(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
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
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                // Previous and next go through the service when it holds this list; otherwise they
                // only move the local playlist cursor and redraw, so the highlighted row changes
                // without playback starting.
                if (id == R.id.prev) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on the stored
                // mode.
                if (id == R.id.indicator_shuffle) {
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a
                // missing playlist or mode counts as OFF.
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean cacheUpdated = false;
                // Every break that leaves this labelled switch lands on the final return true, so
                // a matched but disabled or failed action still counts as consumed.
                groups:
                switch (groupId) {
                    case 1:
                        if (allowRingtone) {
                            if (canWriteSettings()) {
                                setAsSoundWhenPermitted(1, itemId);
                                return true;
                            }
                            requestWriteSettingsThenSetAs(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (allowNotificationSound) {
                            if (canWriteSettings()) {
                                setAsSoundWhenPermitted(2, itemId);
                                return true;
                            }
                            requestWriteSettingsThenSetAs(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (allowAlarmSound) {
                            if (canWriteSettings()) {
                                setAsSoundWhenPermitted(3, itemId);
                                return true;
                            }
                            requestWriteSettingsThenSetAs(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (allowShare) {
                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(itemId);
                                if (selectedItem != null) {
                                    String shareText = getShareText(selectedItem);
                                    String text = shareText.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, appTitleIndex))
                                            : shareText;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            Intent cacheIntent;
                            Intent serviceIntent;
                            switch (groupId) {
                                // Group 11 downloads a non-live item and then plays it. The play
                                // intent carries the track index, playlist id, manager prefix,
                                // title and a PendingIntent that can reload the saved list. It is
                                // wrapped in a PendingIntent handed to the cache service, either
                                // directly or through a DOWNLOAD intent with AUTOPLAY.
                                case 11:
                                    if (playlist != null) {
                                        AudioItem selectedItem = playlist.getItem(itemId);
                                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                            // A fresh request code per PendingIntent keeps them
                                            // distinct, since extras alone do not make two
                                            // PendingIntents different and a match would reuse the
                                            // earlier one.
                                            int requestCode = IdGenerator.next();
                                            Playlist currentPlaylist = playlist;
                                            String title = selectedItem.title;
                                            Intent playIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", itemId);
                                            playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                                            if (currentPlaylist != null) {
                                                playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID",
                                                        currentPlaylist.id);
                                            }
                                            playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Radio78941_PlaylistManager.getPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", title);
                                            }
                                            Intent loadIntent = Radio78941_PlaylistManager.getLoadIntent(this,
                                                    "Radio78941_playlist.json");
                                            playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                            if (service != null) {
                                                if (audioCacheService != null) {
                                                    audioCacheService.download(selectedItem.uri, false, true, service);
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI",
                                                        selectedItem.uri);
                                                downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT",
                                                        service);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                    Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Group 12 only downloads, and group 13 cancels a download; both
                                // need the selected item, and cancel also needs the bound cache
                                // service.
                                case 12:
                                    if (playlist != null) {
                                        AudioItem selectedItem = playlist.getItem(itemId);
                                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                            if (audioCacheService != null) {
                                                audioCacheService.downloadFile(selectedItem.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI",
                                                    selectedItem.uri);
                                            cacheIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                case 13:
                                    if (playlist != null && audioCacheService != null) {
                                        AudioItem selectedItem = playlist.getItem(itemId);
                                        if (selectedItem != null) {
                                            audioCacheService.cancelDownload(selectedItem.uri);
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Groups 14 and 15 both play the row; the plain break leaves the
                                // inner switch and reaches the final return true.
                                case 14:
                                case 15:
                                    playTrack(itemId);
                                    break;
                                // Pause and stop act only when the row is the service's current
                                // track in this same list; for other rows the menu is consumed
                                // with no effect.
                                case 16:
                                    if (audioService != null && playlist != null
                                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoStart(false);
                                        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                        startService(serviceIntent);
                                        return true;
                                    }
                                    break groups;
                                case 17:
                                    if (audioService != null && playlist != null
                                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoStart(false);
                                        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                        startService(serviceIntent);
                                        return true;
                                    }
                                    break groups;
                                // Resets a row's saved position to 0. For the service's current
                                // track the playback position is reset too; otherwise only the
                                // cache record changes. The list is redrawn when something was
                                // recorded.
                                case 18:
                                    if (audioService != null && playlist != null) {
                                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                                            audioService.playerType = 3;
                                            audioService.setAutoStart(false);
                                            audioService.resetPosition();
                                            if (audioCacheService != null) {
                                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                            }
                                            cacheUpdated = true;
                                        } else if (audioCacheService != null) {
                                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                            cacheUpdated = true;
                                        }
                                        if (cacheUpdated) {
                                            RecyclerView.Adapter adapter = trackList.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break groups;
                                case 19:
                                    if (playlist != null) {
                                        AudioItem selectedItem = playlist.getItem(itemId);
                                        if (selectedItem != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.deleteDownload(selectedItem.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI",
                                                    selectedItem.uri);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingTrackItem = selectedItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio78941_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps its own id instead of taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);
        if (appTitleIndex == -1) {
            appTitleIndex = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A saved pending item also counts as restoring, so the load below uses a zero max age
            // whenever a dialog is being brought back.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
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
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsPlaylistSync = false;
        // If the manager is idle, an expandable list is loaded from the saved file with a max age
        // of 86400000 ms (24 × 60 × 60 × 1000, one day), or 0 when a dialog is restored. A plain
        // list is built from the resource arrays and shown at once.
        if (!Radio78941_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio78941_track_types,
                    R.array.Radio78941_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio78941/radio_playlist_408352_260045_78941";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio78941_track_files,
                        R.array.Radio78941_track_titles,
                        R.array.Radio78941_track_descriptions,
                        R.array.Radio78941_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                populateList();
            }
        } else {
            // While the manager is still loading, the expandable flag comes from the saved state
            // or is recomputed on a fresh start, and a running expansion shows the refresh
            // progress.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio78941_track_types,
                        R.array.Radio78941_track_files);
            }
            if (Radio78941_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation at creation time is recorded for the display.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // Themes the controls before the toolbar swatch arrives; onToolbarSwatchReady recolors
        // them later.
        applyControlsColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GETTING_TRACK_INFO:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    // Cancelling the progress dialog interrupts the fetch and removes the dialog,
                    // so the next request builds and prepares a new one.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (currentTask != null) {
                                currentTask.cancel(true);
                                currentTask = null;
                                pendingTrackItem = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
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
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        blinkTimer.stop();
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                {
                    saveListState();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    // Share text prefers the service's now-playing text unless it is empty or the
                    // no_track string, and appends the uri for URL items. Without a loaded track
                    // it uses the playlist's current item. An empty result falls back to the app
                    // name.
                    String shareText = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isUrl()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = getShareText(playlist.getCurrentItem());
                    }
                    String text = shareText.length() == 0
                            ? getString(R.string.listening_to, AppInfo.getAppName(this, appTitleIndex))
                            : shareText;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", text);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            //  Restore the scroll position once the text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // For the progress dialog this starts the fetch for the pending item. A live stream
            // whose uri passes hasNewHtml gets a StreamInfoTask2; other live streams show the
            // empty result at once. Assets are read from their file descriptor, and any other item
            // goes through StreamInfoTask. With no pending item, an error task is posted.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        StreamInfoTask2.ResultCallback listener = new Radio78941TrackInfoResultCallback(this, item);
                        StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
                        currentTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.pendingTrackItem = item;
                TrackInfoListener listener = new Radio78941TrackInfoLoadedListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    currentTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // The asset path joins the playlist folder and the uri: folder "music" and
                        // uri "a.mp3" give "music/a.mp3", and an empty or null folder gives
                        // "a.mp3". If the file cannot be opened, the fallback task is posted
                        // instead.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Radio78941ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask uriTask = new StreamInfoTask(listener);
                currentTask = uriTask;
                uriTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Radio78941TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int track;
        int ringtoneType;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    track = this.pendingPermissionTrack;
                    ringtoneType = 1;
                    setAsSound(track, ringtoneType);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    track = this.pendingPermissionTrack;
                    ringtoneType = 2;
                    setAsSound(track, ringtoneType);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    track = this.pendingPermissionTrack;
                    ringtoneType = 4;
                    setAsSound(track, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Radio78941_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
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
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds once per start cycle. bindRequested blocks a second bind before onServiceConnected
     * sets serviceBound, and onStop clears both. Receivers go
     * through LocalBroadcastManager, so only in-process broadcasts arrive, and the null checks
     * stop double registration.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is reread on every start.
        streamType = PodcastPreferences.getPlayerType(this);
        // The binding intent carries the START action and player type 3, the value used by all
        // service calls in this class.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app408352.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.Radio78941.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78941.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78941.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78941.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The receivers were off while stopped, so the display is brought up to date from the
        // service on every start.
        syncPlaybackUi();
    }

    /**
     * Saves an expandable list unless saving or expanding, cancels the cache task, and unbinds and
     * unregisters what onStart set up. View references are dropped so they are looked up again.
     * hideRefreshAction also clears any pending progress request.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio78941_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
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
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Stops the progress tick and drops cached views; the lazy lookups find them again, and
        // the null title view makes the next sync rewrite the title.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyControlsColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives SetRingtoneService results; both recognised actions are matched and end without a
     * display change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * LOADED and EXPANDED replace the activity's playlist with the manager's. They keep the current
     * repeat mode, apply the shuffle mode, sync the service and redraw the list. LOADED also saves the
     * list, EXPANDED ends the refresh progress, and NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Both branches compare the service's list with the old playlist before replacing it. So
         * if the service held nothing or the same list, it receives the new list even when
         * syncServicePlaylist returned early.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app408352.Radio78941.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean audioIsStartingOrPlaying = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        audioIsStartingOrPlaying = true;
                    }
                }

                // Repeat carries over from the old playlist, or is OFF without one; shuffle comes
                // from preferences through getPlaylistMode.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio78941_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    populateList();
                    // The loaded list is saved again after it is shown, then the controls are
                    // synced and the blink restarts if playback is paused on this list.
                    savePlaylist();

                    if (audioIsStartingOrPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app408352.Radio78941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app408352.Radio78941.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioIsStartingOrPlaying = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        audioIsStartingOrPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio78941_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    populateList();
                    if (audioIsStartingOrPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if ("net.mivorio.dev260045.app408352.Radio78941.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev260045.app408352.Radio78941.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with valueOf, which throws on an unknown name. Only
                // ERROR_EXPANDING changes the display, by ending the refresh progress; saving and
                // loading errors are matched and left alone.
                String status = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Receiver for cache service broadcasts; its onReceive does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the controls from service broadcasts, but only while the service holds this
         * list, so another screen's playback never changes this display.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //  If we're playing something else, our display will be wrong.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState pbState = AudioService.PlaybackState.valueOf(stateString);

                switch (pbState) {
                    // Preparing shows the new title and the pause button, stops the blink with the
                    // time visible and resets progress to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped resets progress and the time, shows play, stops the blink, and
                    // blanks the title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing resyncs the display, which also restarts the progress tick; Paused
                    // shows play and starts the blinking time.
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the row indicators follow playback.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Positions from the broadcast default to 0 when the extra is absent.
                    int newPosition = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(TimeFormatter.format(newPosition));
                } else {
                    int newPosition = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. A non-empty text arriving after a stop
                // is blanked while a real title is still shown, matching the Stopped handling
                // above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    //  Brings the cache states of the playlist's items in line with the files on disk and the current playback.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the playlist and services
         * through it on a worker thread.
         */
        Radio78941 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean indicatorUpdated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadFiles = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean currentPlaylistIsLoadedByAudioService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, the now-playing item is the placeholder
                    // from AudioItem.empty(), and the playback branch below is skipped for every
                    // row.
                    AudioItem nowPlayingItem = (currentPlaylistIsLoadedByAudioService) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int lastEntry = activity.playlist.size();

                    for (int index = 0; index < lastEntry && !isCancelled(); index++) {
                        AudioItem row = activity.playlist.getItem(index);
                        if (row != null) {
                            String uri = row.uri;
                            boolean isNowPlaying = row.isSameAs(nowPlayingItem);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                //  Ensure downloaded files still exist.
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                if (item.cached) {
                                    // A cached row whose file is gone, or whose caching is
                                    // disabled, loses its cached flag; a DOWNLOADED row without
                                    // the flag gains it if its file exists, or drops to NONE
                                    // otherwise.
                                    if (!(cacheEnabled && activity.isCachedFilePresent(item.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        indicatorUpdated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    indicatorUpdated = true;
                                }

                                CacheItem.CacheState state = item.state;
                                if (downloadFiles && state == CacheItem.CacheState.QUEUED) {
                                    //  Requeue undownloaded files.
                                    if (row.isDownloadable() && !row.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(row.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylistIsLoadedByAudioService || !isNowPlaying)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    indicatorUpdated = true;
                                }
                            }

                            if (currentPlaylistIsLoadedByAudioService && isNowPlaying) {
                                AudioCacheService service;
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A current row that is neither playing nor paused keeps
                                        // its state and is not counted as a change.
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, playState);
                                indicatorUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs; rows that are already
                    // consistent are skipped by the continue statements and are not counted.
                    int lastEntry = activity.playlist.size();
                    for (int index = 0; index < lastEntry && !isCancelled(); index++) {
                        AudioItem row = activity.playlist.getItem(index);
                        if (row != null) {
                            String uri = row.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                //  Ensure downloaded files still exist.
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                if (item.cached) {
                                    if (cacheEnabled && activity.isCachedFilePresent(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                indicatorUpdated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            Boolean result = indicatorUpdated;
            return result;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object resultObject) {
            Boolean indicatorUpdated = (Boolean) resultObject;
            if (!isCancelled() && indicatorUpdated && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
