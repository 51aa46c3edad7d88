/*
 * Drives a playlist screen for audio streams and tracks: it builds or loads a Playlist, shows it
 * in a RecyclerView, and passes play, pause, stop, previous and next to a bound AudioService
 * through start intents. Loading, expanding from resource arrays and saving run in
 * Radio78934_PlaylistManager, whose results return as local broadcasts, replace the shared
 * playlist field and are pushed to the service when the two playlists match. onStart binds the
 * service and registers three receivers, and onStop saves, unbinds and unregisters them, so
 * service-driven UI updates happen between those calls. Context menu actions set sounds after
 * permission checks, share text, show track info dialogs and drive cache downloads.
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
 * Acts as its own click, item-click and context-menu listener; refreshList passes this instance
 * three times to PlaylistAdapter, and each row's menu entries come back to onContextItemSelected
 * with the row position as the item id.
 */
public class Radio78934 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the activity-managed dialogs: id 3 is the progress dialog whose onPrepareDialog
     * starts the background fetch, and id 2 shows the fetched fields once showTrackInfo has stored
     * them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabled = true;
    /**
     * Shared by all instances of this screen; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Stays -1 until onCreate fills it from AppInfo.getTitleId; the share actions use it for
     * fallback text when no track text can be built.
     */
    int appTitleId = -1;

    /**
     * Hold a sound request while permission dialogs or the system settings screen are open: the
     * kind (1 ringtone, 2 notification, 3 alarm) and the playlist position. Each outcome path
     * resets both to -1, and pendingType also serves as the permission request code that
     * onRequestPermissionsResult switches on.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    private int toolbarColor;

    /**
     * Overwritten in onStart from PodcastPreferences, so the STREAM default only holds before the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showMessage and then reused, so each message only replaces the text of the
     * same Toast instance.
     */
    private Toast toast = null;

    /**
     * Both start at a value other than -1 and keep it when applyThemeColor is asked to resolve the
     * colour but no toolbar theme attribute resolves.
     */
    private int themeColor = -1 ^ (1 << 29);
    private int tintColorDark = -1 ^ (1 << 29);

    /**
     * serviceBinding marks a bindService call that has been made and not yet undone, so onStart
     * does not bind twice; it stays true after the connection arrives, and both flags are cleared
     * together in onStop after unbinding.
     */
    private boolean serviceBound = false, serviceBinding = false;

    /**
     * Each flag gates both adding its context menu entry and acting on that entry in
     * onContextItemSelected; the ringtone entry also needs hasCellular to report a phone radio.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When set, onCreateOptionsMenu pins the share item to the action bar; when cleared, the share
     * item is removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Visibility phase of the elapsed-time text while playback is paused; flipped on every
     * blinkTimer tick.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so it posts to the thread that constructs it, the UI thread;
     * track info results reach the dialogs through it.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Display rotation captured once in onCreate from the default display.
     */
    private int rotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is consumed
     * once, by onServiceConnected or by refreshList, whichever finds both the playlist and the
     * service present first, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Cache service state: cacheBound and cacheService are set by cacheConnection, and
     * cacheSyncTask is the running reconciliation task that onStop cancels.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Content and scroll offset of the track info dialog; each is written to the saved state and
     * read back in onCreate so a recreated dialog shows the same text at the same place.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null only while a fetch is pending, and saved under
     * GettingTrackInfo so onCreate can tell a fetch was in flight.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isNewHtml; a stream whose uri equals this value gets
     * empty info instead of a new fetch. The value is saved and restored across recreation.
     */
    volatile String lastBad7Html;

    /**
     * True when the track arrays describe a playlist that must be loaded, expanded and saved
     * through Radio78934_PlaylistManager; false when onCreate builds the playlist directly from
     * resources.
     */
    private boolean playlistExpandable;
    private boolean playFirstOnLoad;
    private boolean retainingInstance;

    /**
     * Created in onCreate before any playlist code runs; refreshList, playTrack and the receivers
     * read its adapter without a null check on the view itself.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item exists only after onCreateOptionsMenu, which can run after a load has
     * already started.
     */
    private MenuItem refreshItem;

    /**
     * refreshPending records a refresh request made while the menu item was missing so
     * onCreateOptionsMenu can replay it; needRefreshAction decides whether the refresh item stays
     * in the menu at all. Both survive recreation.
     */
    private boolean refreshPending;
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be visible; its OK and cancel handlers clear
     * it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It can be replaced by the service's own instance when the two match,
     * so index and state changes the service makes are then seen here too.
     */
    private Playlist playlist;
    private CacheLoader cacheLoader;
    /**
     * Connection to AudioService; besides recording the reference it reconciles this screen's
     * playlist with the service's and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder wraps a reference to the service; the result is checked for null below
            // before any service call.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refreshes title, time and play/pause; it returns at once unless the service is
            // holding this screen's playlist.
            updatePlaybackUi();

            // A service already paused on this playlist starts the elapsed-time blinking, matching
            // what the Paused broadcast does.
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            // A playlist still loading through the manager has nothing to reconcile yet;
            // PlaylistManagerReceiver syncs the service when it arrives.
            if (playlist == null)
                return;

            if (audioService == null)
                return;

            // The service may still hold a playlist from an earlier session or from another
            // screen.
            Playlist servicePlaylist = audioService.getPlaylist();

            // Three cases: an empty service gets this playlist without auto-start; a matching
            // service playlist replaces the local one, so both sides share one instance and the
            // adapter is repointed to it; a service busy with a different playlist is left alone.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
            } else if (playlist.matches(servicePlaylist)) {
                playlist = servicePlaylist;
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(servicePlaylist);
            }

            // Auto-play starts only when the service is stopped, or paused on a playlist that is
            // not the same as this one, so a paused track of this playlist is not restarted. Both
            // triggers are cleared afterwards so the request runs at most once.
            if (autoPlayTrack >= 0) {
                if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnLoad = false;
                return;
            }

            // Plays position 0 when playback on load was requested and no specific track was asked
            // for.
            if (playFirstOnLoad) {
                playTrack(0);
                playFirstOnLoad = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound is cleared here; onStart checks it together with serviceBinding
            // before binding again.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; on connect it points the service at its current cache file
     * name and loads this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadFile("Radio78934_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Both the flag and the loader are dropped so neither refers to the departed service.
            cacheBound = false;
            cacheLoader = null;
        }
    };
    private AudioService audioService;
    private TextView trackTitle;
    private SeekBar seekBar;
    private TextView timeCurrent;
    /**
     * Each tick toggles the elapsed-time text between visible and invisible. Callers that stop the
     * timer also set the text VISIBLE, since stopping mid-cycle could leave it hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service position once a second and reschedules itself only while the service
     * reports playing, so the chain ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                // A position of -1 means none is known, and the text then reads 0:00.
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setTimeText("0:00");
                }

                // Reposts through the seek bar when one is cached, otherwise through the time text
                // view; onStop removes the callbacks from timeCurrent.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                    timeCurrent.postDelayed(progressUpdater, 1000);
            }

        }

    };
    private ImageButton playButton, pauseButton, stopButton;
    private String statusText;

    /**
     * Builds share text for one item. A non-empty title gets a bracket of the non-empty artist,
     * album and year fields, comma separated; a shareable item then gets its uri after a space; an
     * item with no title falls back to its uri. Example: title Jazz Hour, artist empty, album
     * Live, year 1999 gives Jazz Hour (Live, 1999).
     */
    private String buildNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                // The variable named genre holds the item's year field.
                String genre = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                // The bracket is added only when at least one of the three fields is non-empty, so
                // a bare title gets no empty parentheses.
                if (hasArtist || hasAlbum || hasGenre) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    } else if (hasGenre) {
                        title += genre;
                    }
                    title += ")";
                }
                nowPlaying = title;
                // Only shareable items add their uri, placed after a space.
                if (item.isShareable()) {
                    if (title.length() > 0)
                        nowPlaying = title + " ";
                    nowPlaying += item.uri;
                }
            } else {
                // With no title the uri alone is used, or nothing when it is empty too; a null
                // item likewise leaves the text empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // The built text, possibly empty, becomes the format argument of the listening_to string,
        // so the result is never the bare text.
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Applies a sound request once WRITE_EXTERNAL_STORAGE is granted. The request is stored first
     * so the permission flow can finish it later: with a rationale due, a dialog asks before
     * requesting; otherwise the permission is requested at once. When already granted, kind 1, 2
     * or 3 maps to the ringtone, notification or alarm type and setSound runs; other values do
     * nothing.
     */
    private void applySound(int type, int id) {
        pendingType = type;
        pendingIndex = id;

        int writePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK requests the permission with pendingType as request code;
                                // cancel and any other button drop the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio78934.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    }
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Cancelling the dialog without a button also drops the request,
                                // so nothing stale is applied later.
                                pendingType = -1;
                                pendingIndex = -1;
                            }

                        });
            } else {
                // The request code is the kind itself, 1 to 3, which onRequestPermissionsResult
                // maps back to a RingtoneManager type and pairs with pendingIndex.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setSound(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(id, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after the direct path so a later permission result cannot apply this request
            // again.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks Radio78934_PlaylistManager to load the saved playlist file, passing the largest age in
     * milliseconds it may have. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast; the latter makes PlaylistManagerReceiver rebuild the playlist from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78934.PlaylistManager.action.LOAD", null,
                this, Radio78934_PlaylistManager.class);
        intent.putExtra(
                "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME",
                "Radio78934_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * One listener serves both buttons and switches on which, while the cancel listener covers the
     * dialog being cancelled without a button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores fetched info and shows the track info dialog. The task and item are cleared at once,
     * so the progress dialog's cancel listener becomes a no-op and no pending item is saved any
     * more; the dialog work is posted to the handler so it runs on the UI thread whichever thread
     * calls in.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {

                        @Override
                        public void run() {
                            // The progress dialog is discarded, not just hidden, so the next info
                            // request builds it afresh.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            // A null info or the TrackInfo2.empty() instance, compared by
                            // reference, yields only the title and no stream block, which
                            // onPrepareDialog then hides.
                            if (info == null || info == TrackInfo2.empty()) {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            } else {
                                String eol = System.getProperty("line.separator");
                                // A non-empty description goes under the title after a blank line:
                                // title, two line separators, description.
                                trackInfoTitle = (info.getDescription().length() > 0) ?
                                        item.title + eol + eol + info.getDescription() :
                                        item.title;
                                // Five lines: online or offline status, current and unique
                                // listeners, peak, maximum and bitrate, each from its own format
                                // string and joined by the line separator.
                                trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                                        + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol
                                        + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
                                        + getString(R.string.metadata_max_listeners, info.maxListeners) + eol
                                        + getString(R.string.metadata_bitrate, info.bitrate);
                            }

                            // Artist, album and year are blanked on this path, so those sections
                            // are hidden; the description comes from the item.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;

                            // A new dialog starts at the top, and the flag lets onPrepareDialog
                            // fill the fields when showDialog runs.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);

                            isNewHtml(item.uri);
                        }

                    }
            );
        }
    }

    /**
     * True only for a non-null value that differs from lastBad7Html; null or an equal value
     * returns false, which in onPrepareDialog leads to empty info instead of a fetch.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBad7Html));
    }

    /**
     * Asks before sending the user to the system screen that grants WRITE_SETTINGS to this
     * package. The screen is started with request code 50, and onActivityResult rechecks
     * canWriteSettings and resumes the stored request.
     */
    private void requestWriteSettings(int type, int id) {
        pendingType = type;
        pendingIndex = id;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }

                }
        );
    }

    /**
     * Shows text through the single reused Toast; null or empty messages do nothing.
     */
    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Brings the service's playlist in line with a newly loaded one, keeping the current track.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. The index mapping runs only when
        // the service holds a playlist not equal to the local one; if that playlist does not match
        // the new one either, the service keeps it and the method returns.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    // The service playlist's current index is kept when its item is the same as
                    // the service's current item. Otherwise the current item is looked up in the
                    // new playlist, first as an item and then by uri; with no current item the
                    // index becomes -1. Example: service index -1 while playing an item found at 5
                    // in the new list gives 5.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 ||
                            !AudioItem.isSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1)
                                newIndex = newPlaylist.indexOf(item.uri);
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index the new playlist cannot hold leaves its own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Copies the service's playback state so the new playlist reports the same state
                // once handed over.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // The service receives the new playlist in every case that gets this far, including a
            // service that had none.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Writes the mode to the local and the service playlists, which may be distinct instances,
     * then stores its enum name under PLAYLIST_MODE, where getShuffleMode looks first. commit
     * writes synchronously before the message shows.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showMessage(message);
    }

    /**
     * Routes the change through the service's setter, updates the local playlist and stores the
     * enum name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showMessage(message);
    }

    /**
     * Checks, in order, mounted external storage, a loaded playlist, a valid position, a non-live
     * stream and, for ringtones, a phone radio, each failure showing its own toast. Only then is
     * SetRingtoneService started with the item, the playlist folder and the RingtoneManager type;
     * its outcome comes back as a RINGTONE_SET or ERROR broadcast.
     */
    private void setSound(int id, int type) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            AudioItem item = null;
            if (playlist != null) {
                // An out-of-range position leaves item null and reports the selection error.
                if (playlist.isValidIndex(id)) {
                    item = playlist.getItem(id);
                }
                if (item != null) {
                    // Live streams are refused with a message naming the kind of sound.
                    if (item.stream.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    if (!hasCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // The folder travels with the item because the item's uri is resolved relative
                    // to it, as in the asset path built in onPrepareDialog.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Looks the view up on first use, as it lives in the controls inflated from a stub; a layout
     * without it makes the call a no-op.
     */
    private void setTimeText(String text) {
        if (timeCurrent == null)
            timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * Starts the track at a list position. The local current index moves first; playback then
     * needs both the adapter's item at that position and a connected service, which gets the local
     * playlist and a play intent carrying the index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Radio78934.this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached view makes updatePlaybackUi look it up again and re-read the
            // title from the service.
            trackTitle = null;
            // Binding with the same play intent covers a service not yet connected; the connection
            // then refreshes the UI itself.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(
                        intent,
                        audioConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText keeps the shown title for saved state and for the Stopped and now-playing checks
     * that compare it with no_track.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to the display name used in toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three sound types.
     */
    private String getSoundName(int type) {
        int resId;
        switch (type) {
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
     * Lower-cases the literal, giving radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resources through Radio78934_PlaylistManager. A seed playlist
     * with automatic expand mode, the current shuffle mode, repeat off and the class name as id
     * goes to the manager's static slot first; the EXPAND intent then names the four track arrays
     * and the save file and asks for a save when done.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "net.mivorio.dev260045.app408352.Radio78934.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio78934_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio78934/radio_playlist_408352_260045_78934";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        // Repeat is OFF here, but PlaylistManagerReceiver reapplies the previous playlist's repeat
        // mode when the expanded result arrives.
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        Playlist expanded = playlistExpander.build();
        // The manager reads this playlist from its static slot, so it must be stored before the
        // intent is started.
        Radio78934_PlaylistManager.setLoadedPlaylist(expanded);

        intent.putExtra(
                "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio78934_track_files);
        intent.putExtra(
                "net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio78934_track_titles);
        intent.putExtra(
                "net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio78934_track_descriptions);
        intent.putExtra(
                "net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio78934_track_types);

        intent.putExtra(
                "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME",
                "Radio78934_playlist.json");
        intent.putExtra(
                "net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // The refresh action spins until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
        // status stops it.
        startRefreshAction();
    }

    /**
     * Shows the current playlist and may start auto-play. The adapter is created once with this
     * activity as its three listeners and afterwards only repointed at the playlist.
     */
    private void refreshList() {
        if (recycler == null)
            return;
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio78934));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Scrolls back to the row savePosition stored in the activity-private preferences, 0 when
        // none was stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        // Start playing...
        if (playlist == null)
            return;
        // Without a connected service auto-play waits for onServiceConnected, which runs the same
        // check.
        if (audioService == null) {
            return;
        }

        // Like onServiceConnected, a requested track starts only when the service is stopped or
        // paused on another playlist, but the test here uses matches. Example: AutoPlayTrack 2
        // with the service paused on a different playlist plays position 2; paused on this
        // playlist, nothing starts, yet the request is still cleared.
        if (autoPlayTrack >= 0) {
            boolean isCurrent = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (playFirstOnLoad) {
            boolean isCurrent = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                playTrack(0);
            }
        } else
            return;

        // Reached only after one of the two branches ran, so the first-track request is dropped
        // once it has been handled.
        playFirstOnLoad = false;
    }

    /**
     * A fixed named preferences file for the shuffle and repeat modes, separate from the
     * activity-private getPreferences store used for list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode in order: the saved PLAYLIST_MODE name, the local playlist's mode,
     * the service's mode, then SEQUENTIAL. The saved name is an enum name written by
     * setShuffleMode, and valueOf throws on any name the enum lacks.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Records the first fully visible row, 0 when there is none, for refreshList to scroll back
     * to, plus the player state name and current index when a playlist is loaded.
     */
    private void savePosition() {
        if (layoutManager == null)
            return;

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION)
            index = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service holds a playlist that matches this screen's. Most UI updates and every
     * service broadcast handled here depend on it, so a service busy with another playlist does
     * not drive this screen.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime check for this access, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone radio; only PHONE_TYPE_NONE reports
     * false, which hides the ringtone entry and refuses ringtone requests.
     */
    private boolean hasCellular() {
        TelephonyManager manager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the action view when present and always drops a remembered request.
     */
    private void stopRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Syncs the controls with the service, only for this screen's playlist. The title is read only
     * when the cached title view was cleared, the time shows the position or 0:00, and while
     * playing the progress updater is removed and reposted so only one one-second chain runs.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlaylistActive())
            return;

        if (audioService.hasTrack()) {
            if (trackTitle == null) {
                setTrackTitle(audioService.getTitle());
            }
            int pos = audioService.getPosition();
            if (pos != -1)
                setTimeText(TimeFormatter.format(pos));
            else
                setTimeText("0:00");
            if (audioService.isPlaying() &&
                    timeCurrent != null) {
                timeCurrent.removeCallbacks(progressUpdater);
                timeCurrent.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }

        // Play and pause buttons are set last on every path that gets past the first check,
        // including a service without a track.
        updatePlayPause(audioService.isPlaying());
    }

    /**
     * Hands the current playlist to the manager through its static slot and asks it to write the
     * playlist file; the PLAYLIST_SAVED broadcast needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "net.mivorio.dev260045.app408352.Radio78934.PlaylistManager.action.SAVE",
                null,
                this,
                Radio78934_PlaylistManager.class);
        intent.putExtra(
                "net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME",
                "Radio78934_playlist.json");
        Radio78934_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPause(boolean isPlaying) {
        // Playback of some other playlist counts as not playing, so this screen then offers play.
        isPlaying = isPlaying && isPlaylistActive();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            // Exactly one of the two buttons is visible: pause while playing, play otherwise.
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Colours the controls. A colour of -1 asks for the toolbar theme's primary colour; if no
     * toolbar theme resolves, the previous themeColor stays. tintColorDark is derived from the
     * toolbar theme and the chosen colour, and the icons get themeColor through an SRC_IN filter
     * that tints only their drawn pixels.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, toolbarTheme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        tintColorDark = themeColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColorDark = ThemeUtils.getTintedColor(ThemeUtils.getTheme(this, toolbarTheme), themeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        // Local lookups shadow the cached fields, so colouring never fills or changes those
        // caches.
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(themeColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0)
            return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu: the group id selects the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, both read back in
     * onContextItemSelected. The info entry needs an existing item, and an invalid position adds
     * no entries at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (ringtoneEnabled && hasCellular())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78934_activity_title);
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
        // Parent screen class names come from the activity_000_classes string array.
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

    /**
     * Request code 50 is the write-settings screen. With access granted and a request pending,
     * applySound resumes it and may still ask for storage permission; without access the request
     * is dropped. The base class sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    applySound(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop need a connected service;
     * previous and next go through the service only when it holds this playlist, otherwise they
     * just move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null) return;
            // The service receives the local playlist before the play intent, which carries the
            // current index, or 0 with no playlist loaded.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
            intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) return;
            Intent intent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.stop) {
            if (audioService == null) return;
            Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        Radio78934.this, audioService.getClass());
                startService(intent);
            } else {
                // Without active playback the step only changes which row is current; nothing
                // starts playing.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        Radio78934.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so the toggle then switches to
            // SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing playlist or
            // mode as OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id holds the row position and the group id the action. An item id of -1 and unknown
     * groups go to the base class; known groups that end in break still reach the final return
     * true and are consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        } else {
            int id = menuItem.getGroupId();
            switch (id) {
                // Each sound kind first needs write-settings access and then, inside applySound,
                // storage permission; while either waits, the kind and position live in
                // pendingType and pendingIndex.
                case 1:
                    if (!ringtoneEnabled)
                        break;
                    if (canWriteSettings()) {
                        applySound(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                    return true;
                case 2:
                    if (!notificationEnabled)
                        break;
                    if (canWriteSettings()) {
                        applySound(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                    return true;
                case 3:
                    if (!alarmEnabled)
                        break;
                    if (canWriteSettings()) {
                        applySound(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                    return true;
                // Sends the row's text from buildNowPlaying as plain text through ACTION_SEND; a
                // missing playlist or item shows a toast and starts nothing.
                case 4: {
                    if (!shareEnabled)
                        break;
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String nowPlaying = buildNowPlaying(item);
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to,
                                        AppInfo.getTitle(this, appTitleId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                    break;
                }
                // Only records the item and shows the progress dialog; onPrepareDialog for that
                // dialog starts the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            item.stream.isLive();
                            trackInfoItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Download and then play, for cacheable non-live items only. A play intent for
                // AudioService carries the index, player type, playlist id, the manager's action
                // prefix, the title when non-empty and a PendingIntent that reloads the playlist
                // file; that play intent is itself wrapped in a PendingIntent for the cache
                // service to fire once the download is done.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isCacheable() && !item.stream.isLive()) {
                            // IdGenerator supplies request codes, and distinct codes keep each
                            // PendingIntent here separate from earlier ones with an equal intent.
                            int notificationId = IdGenerator.next();
                            final String lastFileName = "Radio78934_playlist.json";
                            Playlist playlist = this.playlist;
                            String albumTitle = item.title;
                            Intent serviceIntent = new Intent(
                                    "net.mivorio.dev260045.app408352.audio.action.PLAY",
                                    null, this,
                                    AudioService.class);
                            serviceIntent.putExtra(
                                    "net.mivorio.dev260045.app408352.extra.TRACK_INDEX",
                                    index);
                            serviceIntent.putExtra(
                                    "net.mivorio.dev260045.app408352.extra.PLAYER_TYPE",
                                    3);
                            if (playlist != null)
                                serviceIntent.putExtra(
                                        "net.mivorio.dev260045.app408352.extra.PLAYLIST_ID",
                                        playlist.id);
                            serviceIntent.putExtra(
                                    "net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio78934_PlaylistManager.getActionPrefix());
                            if (albumTitle != null && !albumTitle.isEmpty()) {
                                serviceIntent.putExtra(
                                        "net.mivorio.dev260045.app408352.extra.TITLE",
                                        albumTitle);
                            }
                            Intent playlistManagerIntent = Radio78934_PlaylistManager.createLoadIntent(
                                    this,
                                    lastFileName);
                            PendingIntent pendingPlaylistManagerIntent = PendingIntent.getService(
                                    this,
                                    IdGenerator.next(),
                                    playlistManagerIntent,
                                    0);
                            serviceIntent.putExtra(
                                    "net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT",
                                    pendingPlaylistManagerIntent);
                            PendingIntent postDownloadIntent = PendingIntent.getService(
                                    this,
                                    notificationId,
                                    serviceIntent,
                                    0);
                            if (postDownloadIntent != null) {
                                // A bound cache service takes the download directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true starts the service and
                                // carries the same PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true,
                                            postDownloadIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(
                                            "net.mivorio.dev260045.app408352.extra.FROM_URI",
                                            item.uri);
                                    intent.putExtra(
                                            "net.mivorio.dev260045.app408352.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra(
                                            "net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT",
                                            postDownloadIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();
                                return true;
                            }
                        }
                    }
                    break;
                // Download without playing: the bound service gets downloadFile, or a DOWNLOAD
                // intent with AUTOPLAY false starts it.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isCacheable() && !item.stream.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(item.uri);
                            } else {
                                Intent intent = new Intent(
                                        "net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "net.mivorio.dev260045.app408352.extra.FROM_URI",
                                        item.uri);
                                intent.putExtra(
                                        "net.mivorio.dev260045.app408352.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the entry is consumed with
                // no effect.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                    break;
                // Both groups play the row's track.
                case 14:
                case 15:
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is holding.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent1 = new Intent(audioService.getPauseAction(), null,
                                    Radio78934.this, audioService.getClass());
                            startService(intent1);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent1 = new Intent(audioService.getStopAction(), null,
                                    Radio78934.this, audioService.getClass());
                            startService(intent1);
                            return true;
                        }
                    }
                    break;
                // Resets the play position: for the current track both the service position and
                // the cached progress; for other rows only the cached progress, which needs the
                // bound cache service. Rows are redrawn when anything changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        boolean notify = false;
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            notify = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            notify = true;
                        }
                        if (notify) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deletes the downloaded file through the bound service, or through a DELETE
                // intent when the service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteDownload(item.uri);
                            } else {
                                Intent intent = new Intent(
                                        "net.mivorio.dev260045.app408352.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "net.mivorio.dev260045.app408352.extra.FROM_URI",
                                        item.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Sets up the screen, restores saved dialog and refresh state, reads the auto-play request,
     * then either waits for a running manager operation, starts a load through the manager, or
     * builds the playlist directly from resources. Theme colours are applied last, once the views
     * exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78934_activity_title);

        // The controls are inflated from the stub before the buttons are looked up below.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of overriding
            // it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that item changes do not resize the view itself.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appTitleId == -1)
            appTitleId = AppInfo.getTitleId(this);

        // Set when a track info fetch was pending at save time; it switches the load below to a
        // max age of 0.
        boolean resumingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                resumingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            // Restores whether a refresh spinner was requested and whether the refresh item
            // belongs in the menu, both consumed by onCreateOptionsMenu.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;
        // With the manager idle, the track arrays decide the path: an expandable playlist is
        // loaded through the manager with a max age of 86400000 ms, one day, or 0 while track info
        // is being restored; otherwise the playlist is built at once from the four resource arrays
        // and shown.
        if (!Radio78934_PlaylistManager.isLoadingOrExpanding(this)) {
            Playlist.PlaylistExpander playlistExpander;
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio78934_track_types,
                    R.array.Radio78934_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || resumingTrackInfo ? 0 : 86400000L);
            } else {
                playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio78934/radio_playlist_408352_260045_78934";
                playlistExpander = playlistExpander.withResources(
                        this,
                        R.array.Radio78934_track_files,
                        R.array.Radio78934_track_titles,
                        R.array.Radio78934_track_descriptions,
                        R.array.Radio78934_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }
        } else {
            // The manager is busy, so the playlist is left to PlaylistManagerReceiver.
            // Expandability is recomputed only on a fresh start because saved state restored it
            // otherwise, and the spinner starts when an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio78934_track_types,
                        R.array.Radio78934_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio78934_PlaylistManager.isExpanding(this))
                startRefreshAction();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 resolves the colour from the toolbar theme; onToolbarSwatchReady may recolour later.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs are created once per id and reused, with onPrepareDialog run before each
     * showing; removeDialog discards one so the next showDialog builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView for onPrepareDialog to fill and for onSaveInstanceState to
                // read the scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, 
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }

                                })
                        .create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the background task, forgets the item and
                // discards the dialog; once showTrackInfo has cleared the task this does nothing.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }

                        });

                return progressDialog;
            }
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Builds the options menu: share is pinned to the action bar with its icon or removed, and the
     * refresh item is kept only when needRefreshAction is set, replaying a refresh requested
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                startRefreshAction();
        } else {
            // A removed refresh item also clears refreshItem, so later start and stop calls only
            // track the pending flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adLayout);
    }

    /**
     * Stops blinking, cancels a pending info fetch and drops the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        blinkTimer.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Items that only set a shuffle mode, and repeat items with no
     * playlist, report unhandled so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int i = item.getItemId();
        if (i == R.id.share) {
            // Share text: with a track in the service, its title unless it is the no_track
            // placeholder, plus the uri of a shareable current item after a space; otherwise
            // buildNowPlaying on the playlist's current item; and the app title as the last
            // fallback. Example: title T with shareable uri U gives listening_to formatted with T,
            // then a space and U outside that string.
            String nowPlaying = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getTitle();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    nowPlaying = getString(R.string.listening_to, title);
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isShareable()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += audioItem.uri;
                }
            } else if (playlist != null) {
                if (playlist.getCurrentIndex() != -1)
                    nowPlaying = buildNowPlaying(playlist.getCurrentItem());
            }
            if (nowPlaying.length() == 0)
                nowPlaying = getString(R.string.listening_to,
                        AppInfo.getTitle(this, appTitleId));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
        } else if (i == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (i == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG)
                    .show();
        } else if (i == R.id.refresh) {
            // The scroll position is saved first so refreshList can restore it once the expanded
            // playlist arrives.
            savePosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
        } else if (i == R.id.shuffle_mode_on) {
            // The mode is applied, then handled stays false so the base class also processes the
            // item.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (i == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (i == R.id.repeat_mode_off) {
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                handled = false;
        } else if (i == R.id.repeat_mode_single) {
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                handled = false;
        } else if (i == R.id.repeat_mode_all) {
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                handled = false;
        } else {
            handled = false;
        }

        if (!handled) {
            // Unhandled items return whatever the base class answers.
            return super.onOptionsItemSelected(item) ? true : false;
        }
        return true;
    }

    /**
     * Saves the scroll position and player state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    /**
     * Before the progress dialog shows, chooses how to fetch info for trackInfoItem; before the
     * info dialog shows, fills it from the stored trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_GETTING_TRACK_INFO: {
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    boolean isLive = item.stream.isLive();
                    // Live streams are queried with StreamInfoTask2 only when isNewHtml accepts
                    // the uri; otherwise empty info is shown straight away, giving a title-only
                    // dialog.
                    if (isLive) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            TrackInfoLoadCallback callback = new TrackInfoLoadCallback(Radio78934.this, item);
                            StreamInfoTask2 task = new StreamInfoTask2(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoReceiver callback = new TrackInfoReceiver(this, item);
                        // Other items use TrackInfoReceiver: remote ones run StreamInfoTask on the
                        // uri, assets run AssetInfoTask on a descriptor for the asset path.
                        if (!item.isAsset()) {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            String uri = item.uri;
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String basePath = playlist.folder;
                                // The path is the playlist folder, a slash and the uri, or the uri
                                // alone when the folder is null or empty. Example: folder
                                // Radio78934/a and uri b.mp3 give Radio78934/a/b.mp3.
                                String assetPath = (basePath == null || "".equals(basePath)) ? uri : basePath + "/" + uri;
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new NoTrackInfoRunnable(this, item));
                                }
                            }
                        }
                    }
                } else if (handler != null) {
                    handler.post(
                            new Radio78934TrackInfoErrorRunnable(this));
                }
                break;
            }
            case DIALOG_TRACK_INFO: {
                // Fields are filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section, artist, album, year, stream details and description,
                    // shows its heading, divider and text only when its field is non-empty, and
                    // hides all three otherwise, so no empty heading appears.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out,
                            // restoring trackInfoScrollY from saved state; it is 0 for a new
                            // dialog.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request: codes 1 to 3 are the sound kinds from applySound, and
     * a grant installs the sound for pendingIndex. A denial does nothing more, and the pending
     * request is cleared after every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * For a manager-backed playlist, returning to the screen resumes ads and checks the manager
     * status: EXPANDED triggers a new expansion, SAVED reloads with a one-day max age, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio78934_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    /**
     * Marks a configuration change in progress; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate reads back under the same keys. The dialog scroll offset is read
     * from the live view only while the dialog is showing, and the pending item only when a fetch
     * is under way.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBad7Html);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service and registers receivers on every start. The bind carries the START action
     * and player type 3; the null check on each receiver keeps it from being registered twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "net.mivorio.dev260045.app408352.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(
                    "net.mivorio.dev260045.app408352.extra.PLAYER_TYPE",
                    3);
            bindService(
                    intent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts for playback state, now-playing text, position, track change and
        // errors, all handled by AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter audioReceiverIntentFilter = new IntentFilter(
                    "net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
            audioReceiverIntentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioReceiverIntentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
            audioReceiverIntentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
            audioReceiverIntentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
            audioReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver,
                        audioReceiverIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneReceiverIntentFilter = new IntentFilter(
                    "net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
            ringtoneReceiverIntentFilter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
            ringtoneReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver,
                        ringtoneReceiverIntentFilter);
            }
        }

        // Manager results for this screen's playlist: loaded, not loaded, saved, expanded and
        // error.
        if (playlistReceiver == null) {
            IntentFilter audioPlaylistReceiverIntentFilter = new IntentFilter(
                    "net.mivorio.dev260045.app408352.Radio78934.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioPlaylistReceiverIntentFilter.addAction("net.mivorio.dev260045.app408352.Radio78934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioPlaylistReceiverIntentFilter.addAction("net.mivorio.dev260045.app408352.Radio78934.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioPlaylistReceiverIntentFilter.addAction("net.mivorio.dev260045.app408352.Radio78934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioPlaylistReceiverIntentFilter.addAction("net.mivorio.dev260045.app408352.Radio78934.PlaylistManager.broadcast.ERROR");
            audioPlaylistReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver,
                        audioPlaylistReceiverIntentFilter);
            }
        }

        // Does nothing until the connection arrives, unless the service was already bound.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart. A manager-backed playlist is saved unless the manager is already saving or
     * expanding; the cache sync is cancelled, the service unbound, the three receivers
     * unregistered and the progress chain removed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Radio78934_PlaylistManager.isSavingOrExpanding(this)) {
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
        if (timeCurrent != null)
            timeCurrent.removeCallbacks(progressUpdater);

        // Clearing the cached title and seek bar views makes the next update look them up again
        // and re-read the title; the refresh spinner is collapsed last.
        trackTitle = null;
        seekBar = null;

        stopRefreshAction();
    }

    /**
     * A swatch colour of -1 leaves the controls background as it is; the primary colour is always
     * applied, where -1 again means resolve it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts between onStart and
     * onStop.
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
     * Applies Radio78934_PlaylistManager results. Loaded and expanded playlists are read from the
     * manager's static slot, keep the current repeat mode and the resolved shuffle mode, replace
     * the local playlist, and are then synced to the service and shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app408352.Radio78934.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is replaced: the service takes the new
                // playlist only if it has none or its playlist matches the old local one.
                boolean loadPlaylistIntoSharedInstance =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));
                // A loaded playlist keeps the current playlist's repeat mode and takes the shuffle
                // mode from getShuffleMode; no saved values are applied here.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Radio78934_PlaylistManager.getLoadedPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updateServicePlaylist carries the service's current track and playback state
                    // over to the new playlist before the list is redrawn.
                    updateServicePlaylist(playlist);

                    refreshList();

                    // A loaded playlist is written back at once through the manager.
                    savePlaylist();
                    if (loadPlaylistIntoSharedInstance) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Restarts the blinking time when the service is paused on this playlist.
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }

                }
            } else if ("net.mivorio.dev260045.app408352.Radio78934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app408352.Radio78934.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case except no save is requested, as expandPlaylist already
                // asked the manager to save after expanding, and the spinner stops whether or not
                // a playlist arrived.
                boolean loadPlaylistIntoSharedInstance =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Radio78934_PlaylistManager.getLoadedPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshList();
                    if (loadPlaylistIntoSharedInstance) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAction();
            } else if (!"net.mivorio.dev260045.app408352.Radio78934.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app408352.Radio78934.PlaylistManager.broadcast.ERROR".equals(action)) {
                // For ERROR broadcasts the status extra names a PlaylistStatus; only an expansion
                // error needs the spinner stopped.
                String statusField = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
                if (statusField != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusField);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        default:
                            break;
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
     * Mirrors service broadcasts in the controls, ignoring every broadcast while the service holds
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            } else if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name and is converted back with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPause(true);
                        if (blinkTimer != null && timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Stopped finds the seek bar if needed, resets the time, shows play and stops
                    // blinking; the title is blanked unless it is the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPause(false);
                        if (blinkTimer != null && timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing refreshes the UI, which also restarts the one-second progress chain.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPause(true);
                        if (blinkTimer != null && timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPause(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so they reflect the new state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra, 0 when absent, updates the seek bar when one is cached
                // and always the time text.
                if (seekBar != null) {
                    final int seekPos = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    final int seekPos = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no_track placeholder; a real text arriving while the
                // service is stopped and a non-placeholder title is shown becomes blank. Example:
                // stopped with title X shown, text Y arriving leaves the title blank.
                String title = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    title = "";

                setTrackTitle(title);
            } else if (!"net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title.
                String message = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }

    }

    /**
     * Reconciles each playlist entry's cache record with the cache settings, the files on disk and
     * the service's playback, off the UI thread. It returns whether any record changed,
     * onPostExecute redraws the rows only then, and the loops stop early once the task is
     * cancelled, as onStop does.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * The activity whose playlist, cache service and audio service the task reads.
         */
        Radio78934 radio;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean notify = false;
            // Both a playlist and a connected cache service are required; otherwise the result is
            // false.
            if (radio.playlist != null && radio.cacheService != null) {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    // With a service, only its own playlist has a current file; for another
                    // playlist the comparison item is AudioItem.empty().
                    boolean isCurrentPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ?
                            radio.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int fileCount = radio.playlist.size();
                    for (int x = 0; x < fileCount && !isCancelled(); x++) {
                        AudioItem item = radio.playlist.getItem(x);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentFile = item.sameAs(currentItem);
                            // Only entries the cache service reports as downloaded have their
                            // cache flag checked.
                            if (radio.cacheService.isDownloaded(uri)) {
                                boolean cacheEnabled;
                                CacheItem cacheItem = radio.cacheService.getItem(uri);
                                // A flagged entry keeps the flag only while caching is enabled and
                                // its named file exists in the cache path; otherwise the flag is
                                // cleared.
                                if (cacheItem.cached) {
                                    cacheEnabled = useCache &&
                                            radio.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(radio.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!cacheEnabled) {
                                        radio.cacheService.setItemFlag(uri, false);
                                        notify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cacheEnabled = useCache &&
                                            radio.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(radio.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (cacheEnabled) {
                                        radio.cacheService.setItemFlag(uri, true);
                                    } else
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    notify = true;

                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued entry starts downloading if it
                                // is cacheable and not live.
                                if (autoDownload &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.stream.isLive()) {
                                        radio.cacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentFile) {
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        notify = true;
                                    }
                                }
                            }

                            // The current file's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left unchanged otherwise.
                            if (isCurrentPlaylist && isCurrentFile) {
                                CacheItem.CacheState state;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    radio.cacheService.setItemStatus(uri, state);
                                    notify = true;
                                } else if (radio.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                    radio.cacheService.setItemStatus(uri, state);
                                    notify = true;
                                }
                            }
                        }
                    }
                } else {
                    int fileCount = radio.playlist.size();
                    for (int x = 0; x < fileCount && !isCancelled(); x++) {
                        AudioItem item = radio.playlist.getItem(x);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.cacheService.isDownloaded(uri)) {
                                boolean cacheEnabled;
                                CacheItem cacheItem = radio.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    cacheEnabled = useCache &&
                                            radio.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(radio.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!cacheEnabled) {
                                        radio.cacheService.setItemFlag(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                } else {
                                    cacheEnabled = useCache &&
                                            radio.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(radio.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (cacheEnabled) {
                                        radio.cacheService.setItemFlag(uri, true);
                                    } else {
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                notify = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(notify);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Rows are redrawn only when a change was reported, the task was not cancelled and the
            // list view still exists.
            Boolean notify = (Boolean) result;
            if (!isCancelled() && notify && radio.recycler != null) {
                RecyclerView.Adapter listAdapter = radio.recycler.getAdapter();
                if (listAdapter != null)
                    listAdapter.notifyDataSetChanged();
            }
        }
    }

}
