/*
 * Activity that lists this screen's audio tracks, plays them through a bound AudioService, and
 * offers sharing, track details, cache actions and ringtone setting from a context menu. An
 * expandable playlist comes from the Radio78958_PlaylistManager service: this class starts its
 * LOAD, EXPAND or SAVE actions, hands lists over through the manager's static last-playlist slot,
 * and gets results back as local broadcasts. onStart binds the player and registers three
 * receivers, and onStop undoes both. Service events update the title, time, seek bar and
 * play/pause buttons. Dialog 3 starts a background fetch of track details, and showTrackInfo fills
 * and opens dialog 2.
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

public class Radio78958 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Set up in onCreate and used without null checks afterwards. refreshPlaylistView is the only
     * place that installs an adapter, and that adapter is a PlaylistAdapter, which is why
     * playTrack and onServiceConnected cast getAdapter() to that type.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list the rows show. onServiceConnected may replace it with the service's own instance
     * when isSameAs matches, so changes to the current index or modes are then seen by both sides.
     * The PlaylistManager broadcasts replace it with the manager's last playlist.
     */
    private Playlist playlist;
    /**
     * When true, the next refreshPlaylistView or onServiceConnected that runs with both a playlist
     * and the service present starts track 0 and then clears the flag. onCreate resets it to
     * false.
     */
    private boolean resumePending;

    /**
     * Set only by playerConnection and cleared in onDestroy, so it is null until the first bind
     * completes. Almost every caller checks it and skips the action instead of deferring it.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. Download, cache and delete fall back to an explicit intent to
     * AudioCacheService when this is null. Cancel does nothing without it, and reset-progress only
     * resets the player position.
     */
    private AudioCacheService audioCacheService;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private View trackInfoView;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, with -1 meaning none. It is
     * consumed once: whichever of refreshPlaylistView or onServiceConnected first runs with both a
     * playlist and the service resets it to -1, whether or not playback actually started.
     */
    private int autoPlayTrack = -1;
    /**
     * Records that refresh progress was requested before the options menu existed.
     * onCreateOptionsMenu calls updateRefreshItem again when it is set, and hideRefreshItem clears
     * it. It is kept across recreation through the Bundle.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set true whenever the
     * playlist turns out to be expandable.
     */
    private boolean needRefresh;
    /**
     * True when the track resources can be expanded through the PlaylistManager. It selects
     * load-or-expand over building from resources in onCreate, and it gates the reload in
     * onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * These flags gate both the context menu entries and their handlers. While ringtone,
     * notification and alarm are false, onCreateItemContextMenu adds no group 1 to 3 entries, and
     * onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Application name resource id, filled in onCreate while still -1. It is used for the fallback
     * share text when no track can be described.
     */
    int sourceId = -1;

    private static boolean resumeEnabled = true;
    /**
     * Static, so all instances share it. isParentReachable asks it about this activity.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * 1, 2 or 3 for ringtone, notification or alarm, with -1 meaning nothing pending. The same
     * value is passed as the permission request code, which lets onRequestPermissionsResult tell
     * the three cases apart.
     */
    private int pendingPermissionType = -1;
    /**
     * Holds the playlist item index to apply once permission arrives, not a RingtoneManager type,
     * with -1 when nothing is pending. Every path that abandons a request resets this field
     * together with pendingPermissionType.
     */
    private int pendingRingtoneType = -1;

    /**
     * serviceBinding prevents a second bindService while a bind is still in flight. onStop clears
     * both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean cacheBound;

    /**
     * Each receiver is non-null exactly while it is registered with broadcastManager. onStart
     * creates and registers it, and onStop unregisters it and sets it to null, so the null checks
     * keep registration single.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Track info dialog state. onSaveInstanceState writes these fields to the Bundle and onCreate
     * reads them back, so after recreation the dialog shows the same text and scroll offset.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched behind the progress dialog. It is saved as a
     * Parcelable. On restore its presence counts as pending track info, which makes onCreate load
     * the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * A live item whose uri equals this value gets an empty info immediately instead of a network
     * fetch. volatile makes a write from any thread visible to the UI thread that reads it in
     * isHtmlChanged.
     */
    volatile String lastBadHtml;
    /**
     * The fetch started by onPrepareDialog(3). It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and showTrackInfo clears it when a result is shown.
     */
    TrackInfoTask currentTask;

    /**
     * Visibility the blink timer applies to the time view on its next tick; flipped after each
     * tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private BlinkTimer blinkTimer;

    private MenuItem refreshItem;
    private int displayRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingConfig;

    private int swatchColor;
    /**
     * Fixed starting value, kept until applyToolbarTheme derives the colors from the theme or from
     * a swatch.
     */
    private int iconColor = -536870913;
    private int toolbarTint = -536870913;

    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is saved in the
     * Bundle and compared with the no_track string to decide whether a stop or a stopped-state
     * text change should clear the title.
     */
    private String statusText;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so successive messages update it through setText instead
     * of each creating a new Toast.
     */
    private Toast toast = null;

    private CacheLoader pendingLoader;
    /**
     * Background reconciliation of cache records; onStop cancels it and drops the reference.
     */
    private CacheSyncTask syncTask;

    /**
     * Polls the service once a second while it plays. Each run reads the position, updates the
     * seek bar if one was found and always updates the time text. It reposts itself only while
     * isPlaying is true, so the loop ends by itself on pause or stop. refreshPlaybackUi starts it
     * and onStop removes it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        // The position is -1 here, so -1 reaches the bar; ProgressBar clamps
                        // progress into its range, so the bar shows zero.
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    int position = audioService.getPosition();

                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    public Radio78958() {
        super();

        // Each tick toggles the elapsed-time view, which makes a paused track's time blink.
        // stopBlinking stops the timer and forces the view visible again.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    titleBlinkVisible = !titleBlinkVisible;
                }
            }
        });
    }

    /**
     * Builds the share sentence for a playlist item. If the item has a title, whichever of artist,
     * album and year are present are joined by commas inside parentheses after it, and a remote
     * item also gets its uri after a space. Without a title only the uri is used, or an empty
     * string. Example: title Song, artist Ann, no album, year 1999, remote with uri U gives Song
     * (Ann, 1999) U, which is then passed to the listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        String metadata = "";
        String path = null;

        if (item != null) {
            title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis is opened only when at least one part exists, so an item without
                // artist, album and year keeps its bare title.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        metadata += artist;

                        if (hasAlbum)
                            metadata += ", " + album;

                        if (hasYear)
                            metadata += ", " + year;
                    } else if (hasAlbum) {
                        metadata += album;

                        if (hasYear)
                            metadata += ", " + year;
                    } else if (hasYear) {
                        metadata += year;
                    }

                    title += metadata + ")";
                }

                if (item.isRemote()) {
                    path = item.uri;

                    if (title.length() > 0)
                        title += " ";

                    title += path;
                }
            } else {
                // No title: fall back to the uri, or to an empty string when the uri is empty.
                path = item.uri;

                if (path != null && path.length() > 0)
                    title = item.uri;
                else
                    title = "";
            }
        }

        // The result is always the formatted listening_to string. A null item or an empty title
        // still produces that string, with an empty argument.
        return getString(R.string.listening_to, title);
    }

    /**
     * First step of the storage permission flow for setting a ringtone, notification or alarm
     * sound. The pair is stored before anything else because the rationale dialog and
     * onRequestPermissionsResult read it later, and permissionType doubles as the request code. If
     * the permission is already granted it acts at once and clears the pair; otherwise it asks the
     * system, first showing a rationale dialog when Android suggests one.
     */
    private void ensureStoragePermission(int permissionType, int itemIndex) {
        pendingPermissionType = permissionType;
        pendingRingtoneType = itemIndex;

        int permissionState = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Positive requests the permission using the stored type as request code.
                // Negative, or a cancel through the second listener, clears the pending pair so no
                // later result acts on it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio78958.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            // Maps 1, 2 and 3 to the matching RingtoneManager type. Any other value does nothing
            // here but still clears the pair.
            switch (permissionType) {
                case 1:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to read the saved playlist file. maxAge is in milliseconds:
     * onCreate passes 0 while track info is showing or pending and 24 hours otherwise. The answer
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and on the latter
     * PlaylistManagerReceiver expands the playlist instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78958.PlaylistManager.action.LOAD",
                null,
                this,
                Radio78958_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78958_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * One listener serves both buttons, and the caller tells them apart by its which argument. A
     * cancel of the dialog reaches only cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Hands a track info result to the UI. It clears currentTask and pendingItem at once, so a
     * later onSaveInstanceState no longer saves the finished request. On the handler's thread it
     * then closes progress dialog 3, fills the dialog fields, resets the scroll offset, marks the
     * dialog as showing and opens dialog 2, whose onPrepareDialog reads those fields.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Fills the fields that onPrepareDialog(2) shows. TrackInfo2.empty() is checked by identity, so
     * only that shared instance counts as no data.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String data;

        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");

            // With a stream title, the dialog title has two parts: the item title, a blank line,
            // then the stream title.
            if (info.getTitle().length() > 0)
                trackInfoTitle = item.title + separator + separator + info.getTitle();
            else
                trackInfoTitle = item.title;

            String status;

            // online is an int flag; any non-zero value counts as online.
            if (info.online != 0) {
                status = getString(R.string.metadata_status_online);
            } else {
                status = getString(R.string.metadata_status_offline);
            }

            // Five lines: status, current and unique listeners, peak listeners, maximum listeners
            // and bitrate, joined by the platform line separator.
            data = status +
                    separator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    separator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    separator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) +
                    separator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            data = "";
        }

        trackInfoShoutcast = data;
        // Artist, album and year are emptied here, so onPrepareDialog hides those three sections
        // for every item shown through this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * showPauseButton is combined with isPlayingCurrentPlaylist, so when the service holds another
     * list the play button shows even during playback. After this call exactly one of play and
     * pause is visible whenever both views exist. The views are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean showPauseButton) {
        boolean playing = showPauseButton && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml. With lastBadHtml null, every non-null
     * url counts as changed, and a null url never does.
     */
    private boolean isHtmlChanged(String url) {
        return url != null && !url.equals(lastBadHtml);

    }

    /**
     * False without the cache service or with a null or empty name. Otherwise it checks whether a
     * file exists at the path the cache service builds for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // Trigger prompt to open Manage Write Settings screen
    private void requestWriteSettingsFor(final int permissionType, final int itemIndex) {
        // Second permission path, used when the app may not modify system settings. It stores the
        // pending pair, and a confirmation opens the system write-settings screen for this package
        // with request code 50. onActivityResult then checks canWriteSettings again and continues
        // with ensureStoragePermission, so write-settings access comes before storage access.
        pendingPermissionType = permissionType;
        pendingRingtoneType = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Hands a newly delivered list to the service while keeping the service's place. When the
     * service holds a list that differs from the activity's but isSameAs the new one, the current
     * index is carried over. That index is the service list's own index if it still names the
     * service's current item, and otherwise the item's position in the new list, found by item and
     * then by uri. If the service holds a list for a different playlist, it returns without
     * touching the service.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();

            if (current != null) {

                // When the service list equals the activity's list, no index is copied; only the
                // playback state below is copied.
                if (!current.equals(playlist)) {
                    if (!current.isSameAs(newPlaylist))
                        return;

                    int index = current.getCurrentIndex();

                    // Example: if index 4 of the service list still holds the service's current
                    // item, 4 is kept. If it has drifted and that item sits at 6 in the new list,
                    // 6 is used. If neither lookup finds it, -1 fails isValidIndex and the new
                    // list keeps its own index.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1)
                                index = newPlaylist.indexOf(item.uri);
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copies the service's playback state so the new list reports the same state as
                // the list it replaces.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the shuffle mode to the activity list, to the service's list and to the
     * PLAYLIST_MODE preference. getPlaylistMode reads that preference before either list, so the
     * saved value wins. commit writes synchronously. The toast shows only for a non-empty message,
     * so the menu items change the mode silently while the shuffle indicator announces it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        Playlist current = null;

        if (playlist != null)
            playlist.shuffleMode = mode;

        if (audioService != null)
            current = audioService.getPlaylist();

        if (current != null)
            current.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same pattern for repeat: the service gets the mode through setRepeatMode, the activity list
     * gets the field, and REPEAT_MODE is stored. getRepeatMode reads only the activity list, so
     * with no playlist the reported mode stays OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setTrackTitle(String title) {
        // statusText is updated before the view lookup, so the text is kept even without a view
        // and can be restored from the Bundle.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Finds the time view on first use; if there is no view, the text is dropped.
     */
    private void setTimeText(String value) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(value);
    }

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void stopBlinking() {
        // Both stopping the timer and resetting the visibility require the view. Forcing VISIBLE
        // keeps a stop during the hidden half of a blink from leaving the time invisible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used for the Stopped state: both the bar and the text go back to zero.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setTimeText("0:00");
    }

    /**
     * A color of -1 means take the text color of the toolbar_theme attribute; when that attribute
     * resolves to 0, the previous iconColor stays. Any other value is used as given. toolbarTint
     * is then recomputed from the same theme with iconColor as input. iconColor is painted on
     * play, pause and stop with SRC_IN, which recolors only the icon's opaque shape, and on the
     * title and time text.
     */
    private void applyToolbarTheme(int color) {
        int theme;

        if (color == -1) {
            theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, theme));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }

        toolbarTint = iconColor;
        theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (theme != 0)
            toolbarTint = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, theme), iconColor);

        ImageView image = (ImageView) findViewById(R.id.play);

        if (image != null)
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.pause);

        if (image != null)
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView view = (TextView) findViewById(R.id.track_title);

        if (view != null)
            view.setTextColor(iconColor);

        view = (TextView) findViewById(R.id.time_current);

        if (view != null)
            view.setTextColor(iconColor);

        image = (ImageView) findViewById(R.id.stop);

        if (image != null)
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid index, a
     * non-live item, and a phone when the type is a ringtone. Only when all pass does it start
     * SetRingtoneService with the item, the playlist folder and the type. Each failed check shows
     * its own long toast. An index of -1, as left by a cleared pending pair, ends at the
     * could-not-get-item toast.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex))
                    item = playlist.getItem(itemIndex);

                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Selects and starts a track. The activity list's current index is set first, then the service
     * gets this list and a play intent carrying the index. Clearing trackTitleView makes the next
     * refreshPlaybackUi read the title again, because it sets the title only while that view is
     * null. If the service is not bound yet, this binds and onServiceConnected refreshes the UI;
     * otherwise it refreshes now. Without an adapter item or a service, only the index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null)
            item = (AudioItem) adapter.getItem(trackIndex);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Localized name for the three RingtoneManager types. Any other value throws
     * IllegalArgumentException, so callers pass only those constants.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int nameId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameId);
    }

    /**
     * Connection to the player. On connect it takes the service from the binder, refreshes the
     * controls and starts the blink if the service is paused on this list. An empty service list
     * receives the activity's list. A service list that isSameAs the activity's replaces it, so
     * both share one object. Any other list is left alone. A pending auto-play or resume runs
     * afterwards.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist sp = audioService.getPlaylist();

                // Absent or empty service list: the service adopts the activity's list without
                // auto-starting.
                if (sp == null || sp.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSameAs(sp)) {
                        playlist = sp;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(sp);
                    }
                }

                if (autoPlayTrack >= 0) {
                    // Same rule as refreshPlaylistView: play only if the service is stopped, or
                    // paused on a different list, so a paused session of this list is not
                    // restarted.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. It records the service and the bound flag, sets the current
     * file name, and then loads this screen's cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cls, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.service.get();

            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.loadFile("Radio78958_cache.dat");
        }

        // Disconnect drops the bound flag and any pending loader.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Evaluates to radio_event.
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * OFF while there is no playlist.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Asks the PlaylistManager to rebuild the list from resources. The expander's list, keyed by
     * the same storage key as in onCreate, goes into the manager's static last-playlist slot
     * before the service starts. The intent carries the four resource array ids for files, titles,
     * descriptions and types and asks for a save after expanding. Refresh progress shows now and
     * is hidden on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78958.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio78958_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.storageKey = "Radio78958/radio_playlist_408352_260045_78958";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle follows getPlaylistMode and repeat starts OFF; PlaylistManagerReceiver later
        // copies the current repeat mode onto the delivered list.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Playlist p = expander.build();
        Radio78958_PlaylistManager.setLastPlaylist(p);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78958_track_files);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78958_track_titles);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78958_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78958_track_types);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78958_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Shows the current list. The first call creates the PlaylistAdapter, and later calls swap its
     * playlist. The scroll position comes from listIndex, which savePlaybackState writes to this
     * activity's private preferences. With a service connected, it then consumes a pending
     * auto-play or resume request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio78958));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // getPreferences is the activity-private file, separate from the getPrefs file that holds
        // the shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                // Auto-play starts only if the service is stopped, or paused on a different list. A
                // list paused on this playlist is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            } else {
                // Nothing to resume, so it returns early; resumePending is already false.
                if (!resumePending)
                    return;

                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(0);
            }

            resumePending = false;
        }
    }

    /**
     * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolution order: saved preference, then the activity list's mode, then the service's mode,
     * then SEQUENTIAL. A saved string that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);

        if (savedMode != null)
            mode = Playlist.ShuffleMode.valueOf(savedMode);

        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;

            if (audioService != null)
                return audioService.getShuffleMode();

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row as listIndex, with NO_POSITION (for example an empty
     * list) stored as 0, plus the list's player state and current index. It runs in onPause and
     * before a refresh, and does nothing until the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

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

    /**
     * True whenever the service holds this playlist, whether it is playing, paused or stopped; the
     * check compares lists, not playback.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Can only determine if currently playing THIS list if the service is connected.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Runtime write-settings access exists from API 23; on earlier versions the result is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE returns false, and that
     * blocks the ringtone entry and setting a ringtone.
     */
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * If the refresh item exists, its action view is expanded now to show progress. Otherwise
     * progressWhenReady is set, so onCreateOptionsMenu repeats this call once the item is created.
     */
    private void updateRefreshItem() {
        boolean pendingProgress = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pendingProgress = false;
        } else {
            pendingProgress = true;
        }

        progressWhenReady = pendingProgress;
    }

    /**
     * Collapses the progress view and drops any deferred request for it.
     */
    private void hideRefreshItem() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        progressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service, but only when the service holds this playlist.
     * The title is set only while trackTitleView is null, which playTrack and onStop arrange.
     * Removing the progress runnable before reposting it keeps this method from queueing a second
     * copy on the time view.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getTitle());

                int position = audioService.getPosition();

                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The activity list goes into the manager's static slot first, because the SAVE intent carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78958.PlaylistManager.action.SAVE",
                null,
                this,
                Radio78958_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78958_playlist.json");
        Radio78958_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative indexes are ignored; any other index starts playback through playTrack.
     */
    @Override  // PlaylistAdapter.ItemClickListener
    public final void onItemClick(int index) {
        if (index < 0)
            return;

        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override  // PlaylistAdapter.ContextMenuListener
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry stores its action in the group id and the row index in the item id, and
        // onContextItemSelected decodes that pair. Entries are added only for a valid index, and
        // the track info entry only when the item exists.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info); // TRACK INFO
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhone())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone); // RINGTONE

            if (notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound); // NOTIFICATION

            if (alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound); // ALARM

            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share); // SHARE
        }
    }

    @Override  // MivorioActivity
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78958_activity_title);
    }

    @Override  // MivorioActivity
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Request code 50 comes from the write-settings screen opened by requestWriteSettingsFor.
     * resultCode is not used: canWriteSettings is asked again, and on success the flow continues
     * to the storage permission with the saved pair; otherwise the pair is cleared.
     */
    @Override  // MivorioActivity
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        boolean canWrite = false;

        switch (requestCode) {
            case 50:
                canWrite = canWriteSettings();

                if (canWrite) {
                    if (pendingPermissionType != -1 && pendingRingtoneType != -1)
                        ensureStoragePermission(pendingPermissionType, pendingRingtoneType);
                } else {
                    pendingPermissionType = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }


    @Override  // MivorioActivity
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Control bar and indicator clicks. Play hands the service this list and its current index, or
     * 0 without a list. Pause and stop send the service's actions. Prev and next go through the
     * service only when it holds this list; otherwise they only move the list's current index and
     * redraw the rows. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS.
     */
    @Override  // View.OnClickListener
    public void onClick(View src) {
        if (src != null) {
            int id = src.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    analyticsEventName();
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
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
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
     * Context menu dispatch. The item id is the row index, with -1 passed to the superclass, and
     * the group id is the action. Groups 1 to 3 need write-settings access before storage
     * permission, 4 shares, and 6 opens the progress dialog whose preparation fetches track info.
     * The second switch covers playback and cache actions; its cases that reach break still report
     * the event as handled.
     */
    @Override  // MivorioActivity
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == -1)
            return super.onContextItemSelected(item);

        int group = item.getGroupId();
        AudioItem audioItem;

        Intent intent = null;

        switch (group) {
            case 1: // RINGTONE
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        ensureStoragePermission(1, index); // RINGTONE
                    else
                        requestWriteSettingsFor(1, index); // RINGTONE
                }
                return true;

            case 2: // NOTIFICATION
                if (notificationEnabled) {
                    if (canWriteSettings())
                        ensureStoragePermission(2, index); // NOTIFICATION
                    else
                        requestWriteSettingsFor(2, index); // NOTIFICATION
                }
                return true;

            case 3: // ALARM
                if (alarmEnabled) {
                    if (canWriteSettings())
                        ensureStoragePermission(3, index); // ALARM
                    else
                        requestWriteSettingsFor(3, index); // ALARM
                }
                return true;

            case 4: // SHARE
                if (shareEnabled) {
                    String title = "";

                    if (playlist != null) {
                        audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            title = describeTrack(audioItem);

                            if (title.length() == 0)
                                title = getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                return true;

            case 6: // TRACK INFO
                if (playlist != null) {
                    audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioItem.type.isLive();
                        pendingItem = audioItem;
                        // showDialog(3) leads to onPrepareDialog(3), which starts the fetch for
                        // pendingItem.
                        showDialog(3);
                    }
                }
                return true;
        }

        AudioItem track = null;
        boolean updated = false;

        switch (group) {
            case 16: // PAUSE
                // Pause and stop apply only when the row is the current item of the list the
                // service holds.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17: // STOP
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 18: // RESET PROGRESS
                if (audioService != null && playlist != null) {
                    // If the row is the service's current item, the player position is reset as
                    // well; otherwise only the cached position is zeroed, and only when a cache
                    // service is bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        updated = true;
                        if (audioCacheService != null)
                            audioCacheService.setPlaybackPosition(playlist.getTrackUri(index), 0);
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getTrackUri(index), 0);
                            updated = true;
                        }
                    }

                    // Rows redraw only when something changed, and the early return needs an
                    // adapter.
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 14: // PLAY
            case 15: // PLAY
                playTrack(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case 11:  // DOWNLOAD
                if (playlist != null) {
                    track = playlist.getItem(index);
                    // Live and non-cacheable items are skipped, so the event falls through to
                    // break.
                    if (track != null && track.isCacheable() && !track.type.isLive()) {
                        // A fresh request code per PendingIntent keeps each download's play intent
                        // distinct, because PendingIntent matching ignores extras.
                        int requestCode = IdGenerator.next();
                        Playlist current = playlist;
                        String title = track.title;

                        // Play intent handed to the cache service as the auto-play intent,
                        // carrying the index, player type, playlist id, manager action prefix,
                        // title and a pending load intent for the playlist file.
                        Intent playIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);

                        if (current != null)
                            playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", current.id);

                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX", Radio78958_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", title);

                        Intent loadIntent = Radio78958_PlaylistManager.createLoadIntent(this, "Radio78958_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoPlayIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache service bound, the download is requested directly;
                        // otherwise the same request goes by intent with AUTOPLAY true.
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri,
                                    false,
                                    true,
                                    autoPlayIntent);
                        } else {
                            intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", track.uri);
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            case 12: // CACHE
                if (playlist != null) {
                    track = playlist.getItem(index);
                    if (track != null && track.isCacheable() && !track.type.isLive()) {
                        // Same as download, but without an auto-play intent.
                        if (audioCacheService != null)
                            audioCacheService.downloadFile(track.uri);
                        else {
                            intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", track.uri);
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            case 13: // CANCEL
                // Cancel needs a bound cache service; without one the event falls through and is
                // still reported as handled.
                if (playlist != null && audioCacheService != null) {
                    track = playlist.getItem(index);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;

            case 19: // DELETE
                if (playlist != null) {
                    track = playlist.getItem(index);
                    if (track != null) {
                        // Delete is requested directly when bound, otherwise through the DELETE
                        // intent.
                        if (audioCacheService != null)
                            audioCacheService.deleteDownload(track.uri);
                        else {
                            intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }


    /**
     * Builds the screen and decides where the playlist comes from. After inflating the controls
     * into the stub and wiring the buttons and list, it restores dialog and title state from the
     * Bundle and reads AutoPlayTrack from the intent. If the PlaylistManager is idle, an
     * expandable playlist is loaded through it and a non-expandable one is built from the resource
     * arrays and shown immediately. If the manager is busy, only the flags are set and progress is
     * shown again.
     */
    @Override  // MivorioActivity
    public void onCreate(Bundle state) {
        super.onCreate(state);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio78958_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps the id set in its own layout file.
            stub.setInflatedId(View.NO_ID);

            View layout = stub.inflate();

            if (layout == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1)
            sourceId = AppInfo.getAppNameResId(this);

        boolean trackInfoPending = false;

        // These Bundle keys match those written by onSaveInstanceState.
        if (state != null) {
            showingTrackInfo = trackInfoPending = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = (AudioItem) state.getParcelable("GettingTrackInfo");

            // An interrupted fetch also counts as pending track info.
            if (pendingItem != null)
                trackInfoPending = true;

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");

            // Restores the title text before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefresh = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumePending = false;

        // Skips a second load while the manager is still loading or expanding; its broadcast
        // delivers the list.
        if (!Radio78958_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio78958_track_types, R.array.Radio78958_track_files);

            if (playlistExpandable == true) {
                needRefresh = true;

                // 1000 * 60 * 60 * 24 = 86,400,000 ms. A max age of 0 is passed instead while
                // track info is showing or pending.
                loadPlaylist(showingTrackInfo || trackInfoPending ? 0 : (1000 * 60 * 60 * 24)); // 24 hours in milliseconds
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Radio78958/radio_playlist_408352_260045_78958";
                Playlist.PlaylistExpander resources = expander.withResources(this, R.array.Radio78958_track_files, R.array.Radio78958_track_titles, R.array.Radio78958_track_descriptions, R.array.Radio78958_track_types);
                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resources.shuffleMode = getPlaylistMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.className = getClass().getName();

                // Built synchronously here, so the list appears without waiting for the manager.
                playlist = resources.build();
                refreshPlaylistView();
            }
        } else {
            // Flags are recomputed only on a fresh start; after recreation they came from the
            // Bundle.
            if (state == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio78958_track_types, R.array.Radio78958_track_files);

            // Shows progress again while an expansion started earlier is still running.
            if (Radio78958_PlaylistManager.isExpanding(this))
                updateRefreshItem();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));


        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 selects the theme's toolbar text color until a swatch arrives.
        applyToolbarTheme(-1);
    }


    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while details
     * are fetched; other ids go to the superclass.
     */
    @Override  // MivorioActivity
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:     // TRACK_INFO
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, which gates filling
                                // the dialog, saving its scroll offset and the max age chosen in
                                // onCreate.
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
                break;

            case 3: // PROGRESS_DIALOG
                ProgressDialog pd = new ProgressDialog(this);

                pd.setMessage(getString(R.string.getting_track_info));

                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a fetch is running: it interrupts the task, drops
                        // the pending item and removes the dialog so the next showDialog(3)
                        // creates it again.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);  // PROGRESS_DIALOG
                        }
                    }
                });

                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }


    @Override  // MivorioActivity
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing on, the share item is always shown as an action with its icon; otherwise it
        // is removed.
        if (shareMenuEnabled) {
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

        // refreshItem is kept only when the item stays in the menu, so updateRefreshItem never
        // expands a removed item.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady == true)
                updateRefreshItem();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override  // MivorioActivity
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Interrupts a running fetch and drops the references to the pending item and the player
     * service.
     */
    @Override  // MivorioActivity
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }


    /**
     * Shuffle items change the mode silently and still pass to the superclass; repeat items count
     * as handled only with a playlist. Share uses the service's title, wrapped in listening_to
     * unless it equals no_track, plus the uri for a remote item. Without a service track it
     * describes the list's current item, and with nothing it names the app. Refresh saves the
     * scroll state before expanding.
     */
    @Override  // MivorioActivity
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;


        if (id == R.id.goto_current_track)  // Current Track
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();


        } else if (id == R.id.shuffle_mode_off)  // Play in Order
        {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;

        } else if (id == R.id.shuffle_mode_on)  // Shuffle Playlist
        {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;

        } else if (id == R.id.repeat_mode_off)  // Repeat Off
        {
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                handled = false;

        } else if (id == R.id.repeat_mode_single)  // Repeat One
        {
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                handled = false;

        } else if (id == R.id.repeat_mode_all)  // Repeat All
        {
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                handled = false;

        } else if (id == R.id.stop)  // Stop Playback
        {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.refresh)  // Update Playlist
        {
            savePlaybackState();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();


        } else if (id == R.id.share) {
            String text = "";

            if (audioService != null && audioService.hasTrack()) {
                text = audioService.getTitle();

                if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, text);
                else
                    text = "";

                AudioItem item2 = audioService.getCurrentItem();

                if (item2 != null && item2.isRemote()) {
                    if (text.length() > 0)
                        text += " ";

                    text += item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = describeTrack(playlist.getCurrentItem());
            }

            if (text.length() == 0)
                text = getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);

        } else {
            handled = false;
        }

        if (!handled)
            return super.onOptionsItemSelected(item);

        return true;
    }


    /**
     * The scroll position and current track are saved each time the activity leaves the
     * foreground.
     */
    @Override  // MivorioActivity
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }


    @Override  // MivorioActivity
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:  // TrackInfo
                // The artist, album, year, stream data and description sections each show their
                // heading, line and text only when the value is non-empty, and hide all three
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);

                    // A null or empty title shows track_has_no_title.
                    if (t != null)
                        t.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View view2 = trackInfoView.findViewById(R.id.artist_line);
                    t = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);

                        if (t != null) {
                            t.setText(trackInfoArtist);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null)
                            view.setVisibility(View.GONE);

                        if (view2 != null)
                            view2.setVisibility(View.GONE);

                        if (t != null)
                            t.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    view2 = trackInfoView.findViewById(R.id.album_line);
                    t = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);

                        if (t != null) {
                            t.setText(trackInfoAlbum);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null)
                            view.setVisibility(View.GONE);

                        if (view2 != null)
                            view2.setVisibility(View.GONE);

                        if (t != null)
                            t.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    view2 = trackInfoView.findViewById(R.id.year_line);
                    t = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);

                        if (t != null) {
                            t.setText(trackInfoYear);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null)
                            view.setVisibility(View.GONE);

                        if (view2 != null)
                            view2.setVisibility(View.GONE);

                        if (t != null)
                            t.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);

                        if (t != null) {
                            t.setText(trackInfoShoutcast);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null)
                            view.setVisibility(View.GONE);

                        if (view2 != null)
                            view2.setVisibility(View.GONE);

                        if (t != null)
                            t.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    view2 = trackInfoView.findViewById(R.id.description_line);
                    t = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);

                        if (t != null) {
                            t.setText(trackInfoDescription);
                            t.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            // Posted so the scroll runs after the text is laid out, restoring the
                            // offset kept across recreation.
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (view != null)
                            view.setVisibility(View.GONE);

                        if (view2 != null)
                            view2.setVisibility(View.GONE);

                        if (t != null)
                            t.setVisibility(View.GONE);
                    }
                }
                break;

            case 3: // GETTING TRACK INFO
                // onPrepareDialog runs on every showDialog(3), so each display of the progress
                // dialog starts a new fetch for the item present at that moment.
                final AudioItem queryItem = pendingItem;

                if (queryItem != null) {
                    // Live items whose uri equals lastBadHtml get the empty info at once instead
                    // of a StreamInfoTask2 fetch.
                    if (queryItem.type.isLive()) {
                        if (isHtmlChanged(queryItem.uri)) {
                            pendingItem = queryItem;

                            StreamInfoTask2.ResultCallback listener = new Radio78958StreamInfoCallback(this, queryItem);

                            StreamInfoTask2 fetchTask = new StreamInfoTask2(listener);
                            currentTask = fetchTask;
                            fetchTask.execute(new String[]{queryItem.uri});
                        } else {
                            showTrackInfo(queryItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = queryItem;

                        TrackInfoListener listener = new Radio78958TagInfoListener(this, queryItem);

                        // Asset items are read through a file descriptor; any other item goes to
                        // StreamInfoTask with its uri.
                        if (queryItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            currentTask = task;

                            try {
                                String fileName = queryItem.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                // Example: folder tracks and uri a.mp3 open tracks/a.mp3; a null
                                // or empty folder leaves the uri as it is.
                                if (folder != null && !"".equals(folder))
                                    fileName = folder + "/" + fileName;

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Radio78958BlankTrackInfoRunnable(this, queryItem));
                                }
                                return;
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            currentTask = task;
                            task.execute(new String[]{queryItem.uri});
                        }
                    }
                } else if (handler != null) {
                    // Without a pending item, for example after a restore without one, the error
                    // runnable is posted.
                    handler.post(new Radio78958TrackInfoErrorRunnable(this));
                }
                break;
        }
    }


    @Override  // MivorioActivity
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Request codes 1 to 3 come from ensureStoragePermission. A grant applies the matching
     * ringtone type to the stored item index; a denial or an empty result does nothing.
     */
    @Override  // MivorioActivity
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: // RINGTONE
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);

                break;

            case 2: // NOTIFICATION
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);

                break;

            case 3: // ALARM
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared on every result, granted or not, including codes passed to the superclass.
        pendingPermissionType = -1;
        pendingRingtoneType = -1;
    }


    /**
     * For an expandable playlist, the manager's status decides the reload: EXPANDED expands again
     * and SAVED loads the file with a 24-hour max age; any other status does nothing.
     */
    @Override  // MivorioActivity
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio78958_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(1000 * 60 * 60 * 24); // 24 hours in milliseconds
        }
    }


    @Override  // MivorioActivity
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }


    @Override  // MivorioActivity
    protected void onResume() {
        super.onResume();
    }


    @Override  // MivorioActivity
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause clears the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Writes the keys onCreate reads. The scroll offset is taken from the live view only while the
     * dialog is showing; otherwise it is not written, and onCreate then defaults it to 0.
     */
    @Override  // MivorioActivity
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null)
            state.putParcelable("GettingTrackInfo", pendingItem);

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }


    /**
     * Reads the player type, binds the player unless already bound or binding, registers the three
     * receivers that are not yet registered, and refreshes the controls.
     */
    @Override  // MivorioActivity
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // START action with player type 3. BIND_AUTO_CREATE creates the service if needed, and
            // playerConnection completes the link.
            Intent intent = new Intent("net.mivorio.dev260045.app408352.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.Radio78958.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78958.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78958.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Refreshes the controls from the service if one is already known; before the first
        // connection audioService is null and this does nothing.
        refreshPlaybackUi();
    }


    /**
     * Undoes onStart in order: stops the blink and the progress loop, saves the expandable list,
     * cancels the cache task, unbinds, unregisters the receivers, drops the cached views and hides
     * the refresh progress.
     */
    @Override  // MivorioActivity
    protected void onStop() {
        super.onStop();
        stopBlinking();
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressRunnable);

        // Saves the expandable list unless the manager is already saving or expanding.
        if (playlistExpandable == true && !Radio78958_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these makes the next refreshPlaybackUi and setTrackTitle look the views up
        // again and set the title again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }


    @Override  // MivorioActivity
    protected void onToolbarSwatchReady(int swatchRGB, int iconId) {
        // A swatch of -1 leaves the control bar background unchanged; iconId is passed on as the
        // color, where -1 means the theme default.
        if (swatchRGB != -1) {
            swatchColor = swatchRGB;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(swatchColor);
        }

        applyToolbarTheme(iconId);
    }


    @Override  // MivorioActivity
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override  // MivorioActivity
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override  // MivorioActivity
    protected boolean isDetailActivity() {
        return false;
    }


    @Override  // MivorioActivity
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }


    @Override  // MivorioActivity
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override  // MivorioActivity
    protected void onUserLeaveHint() {
    }


    @Override     // MivorioActivity
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED updates
     * buttons, title, progress and blink for each state and redraws the rows. POSITION_CHANGED
     * moves the bar and time. NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message
     * as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateText);

                switch (newState) {
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is cleared on stop unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTitle());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }

                // Rows redraw after any state change so the current row can reflect it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra gives position 0, shown as 0:00.
                    int position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; non-empty text arriving while stopped clears the
                // title unless it already shows no_track.
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    title = "";

                setTrackTitle(title);
            } else if ("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");

                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * LOADED and EXPANDED both take the manager's last playlist, keep the current repeat and
     * shuffle modes, sync it with the service and show it; LOADED also saves it back, and EXPANDED
     * hides the refresh progress. NOT_LOADED starts an expansion. ERROR ends the progress only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app408352.Radio78958.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because it compares the service list with
                // the old list: the service adopts the delivered list only if it had none or held
                // this playlist.
                final boolean updateServiceList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio78958_PlaylistManager.getLastPlaylist();

                if (p != null) {
                    playlist = p;
                    // The loaded list keeps the current list's repeat mode, and shuffle taken from
                    // getPlaylistMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    // The delivered list is saved through the manager, which also puts it in the
                    // static slot.
                    savePlaylist();

                    if (updateServiceList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            startBlinking();
                    }
                }
            } else if ("net.mivorio.dev260045.app408352.Radio78958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app408352.Radio78958.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateServiceList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio78958_PlaylistManager.getLastPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();

                    if (updateServiceList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress is hidden whether or not a list was delivered.
                hideRefreshItem();
            } else if ("net.mivorio.dev260045.app408352.Radio78958.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app408352.Radio78958.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");

                if (text != null) {
                    // Only ERROR_EXPANDING has a visible effect; valueOf throws for a status
                    // string that is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);

                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; neither
     * branch changes the activity.
     */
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

    /**
     * Reconciles each playlist item's cache record with the cache setting, the presence of the
     * cached file and, when the player is bound, the player's state. It returns whether any record
     * changed, and onPostExecute then redraws the rows. doInBackground reads the activity's fields
     * through owner.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, since doInBackground reaches the activity's playlist and
         * services through it.
         */
        Radio78958 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist current = owner.playlist;
            boolean updated = false;

            // Nothing happens without a playlist or a cache service, and the result is then false.
            if (current != null && owner.audioCacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null)
                {
                    boolean playingSameList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.none() is compared instead of
                    // the service's current item.
                    AudioItem currentItem = playingSameList ? owner.audioService.getCurrentItem() : AudioItem.none();
                    int size = owner.playlist.size();

                    for (int index = 0; index < size && !this.isCancelled(); ++index)
                    {
                        AudioItem trackItem = owner.playlist.getItem(index);

                        if (trackItem == null)
                            continue;

                        String uri = trackItem.uri;
                        boolean isSameItem = trackItem.matches(currentItem);

                        // Only tracks the cache service reports as downloaded have their flags and
                        // states reconciled.
                        if (owner.audioCacheService.isDownloaded(uri))
                        {
                            CacheItem item = owner.audioCacheService.getItem(uri);

                            if (item.cached)
                            {
                                // Clear the flag when caching is off or the cached file is gone.
                                if (!(cacheEnabled && owner.cacheFileExists(item.fileName)))
                                {
                                    // A flagged record is unflagged when caching is off or its
                                    // file no longer exists.
                                    owner.audioCacheService.setItemFlag(uri, false);
                                    updated = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A downloaded but unflagged record is flagged when caching is on
                                // and its file exists, and otherwise reset to NONE.
                                if (cacheEnabled && owner.cacheFileExists(item.fileName))
                                    owner.audioCacheService.setItemFlag(uri, true);
                                else
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                                updated = true;
                            }

                            // item.state is the value read before this iteration's updates, so the
                            // checks below see the state as it was.
                            CacheItem.CacheState state = item.state;

                            // With auto-download on, queued tracks that are cacheable and not live
                            // are started.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if (trackItem.isCacheable() && !trackItem.type.isLive())
                                {
                                    owner.audioCacheService.downloadFile(trackItem.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingSameList || !isSameItem))
                            {
                                // A record still marked PLAYING or STREAMING for a track that is
                                // not the service's current one is set to STOPPED.
                                owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The service's current track takes its state from the service: STREAMING
                        // or PLAYING while playing, PAUSED when paused; otherwise its record is
                        // left as it is.
                        if (playingSameList && isSameItem)
                        {
                            if (owner.audioService.isPlaying())
                            {
                                if (owner.audioService.isStreaming())
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);

                                updated = true;
                            }
                            else if (owner.audioService.isPaused())
                            {
                                owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the player only the flag and file checks run.
                    int size = owner.playlist.size();

                    for (int index = 0; index < size && !this.isCancelled(); ++index)
                    {
                        AudioItem trackItem = owner.playlist.getItem(index);

                        if (trackItem == null)
                            continue;

                        String uri = trackItem.uri;

                        if (owner.audioCacheService.isDownloaded(uri))
                        {
                            CacheItem item = owner.audioCacheService.getItem(uri);

                            if (item.cached)
                            {
                                if (cacheEnabled && owner.cacheFileExists(item.fileName))
                                    continue;

                                owner.audioCacheService.setItemFlag(uri, false);
                            }
                            else
                            {
                                if (item.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (cacheEnabled && owner.cacheFileExists(item.fileName))
                                    owner.audioCacheService.setItemFlag(uri, true);
                                else
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }

                            // Each downloaded record that reaches this line has been changed.
                            updated = true;
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {

            }

            // Boxed result read by onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean result = (Boolean)obj;

            // Rows redraw only when the task was not cancelled and changed at least one record.
            if (!this.isCancelled() && result == true)
            {
                if (owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
