/*
 * Shows a radio playlist in a scrolling list with play, pause and stop controls, and drives
 * playback through a bound AudioService while a playlist manager service loads, expands and saves
 * the list in the background. onStart binds the audio service and registers three local broadcast
 * receivers, and onStop unbinds and unregisters them and, for an expandable list, asks the manager
 * to save. Manager broadcasts replace the shown playlist and hand it to the audio service. Audio
 * service broadcasts update the title, time, seek bar and buttons only while the service plays a
 * list that isSameAs this one. Context menu commands set a track as a system sound after a
 * two-step permission check, share track text, fetch track info into a dialog, or start, cancel
 * and delete cache downloads.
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

public class Radio78984 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean retainEnabled = true;

    /**
     * A helper instance for checking whether a parent activity is reachable.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getTitleId, and both share paths
     * pass it to AppInfo.getTitle when no track text could be built.
     */
    int toolbarTheme = -1;

    /**
     * Last non -1 toolbar color from onToolbarSwatchReady, applied as the background of the
     * music_controls layout.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTitleText; saved as StatusText and restored in onCreate, and compared
     * with the no_track string when the service reports Stopped.
     */
    private String statusText;

    /**
     * Set when playerConnection connects and cleared in onDestroy; every method that uses it
     * checks it for null first, except the prev and next branches of onClick, which reach it only
     * after isPlayingThisPlaylist has checked it.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the connection reports a disconnect;
     * playTrack and onStart read it to decide whether a new bind is needed.
     */
    private boolean serviceBound;
    /**
     * Filled by cacheConnection when it connects; while it is null the cache commands in
     * onContextItemSelected fall back to startService intents aimed at AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * The three receivers are non-null only between registration in onStart and unregistration in
     * onStop, and the null checks in onStart keep each from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained once in onCreate; LocalBroadcastManager delivers only broadcasts sent inside this
     * process, so the receivers hear the app's own services and nothing else.
     */
    private LocalBroadcastManager broadcastManager;

    private CacheLoader cacheDialogTask;
    /**
     * Cancelled and cleared in onStop so a sync running in the background does not outlive the
     * visible activity.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated in onCreateDialog for dialog 2, filled in onPrepareDialog, and read by
     * onSaveInstanceState to capture the description scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of dialog 2 so onPrepareDialog can rebuild it after
     * recreation; onSaveInstanceState and onCreate save and restore each under a matching key.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3; a non-null value restored in onCreate marks
     * an interrupted fetch and sets secondStart there.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a live stream's URI by isNewHtml; when the two match, onPrepareDialog skips
     * the network fetch and shows empty stream info. Saved and restored under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Set to {@code true} when the playlist can be expanded (a server-based playlist).
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of onServiceConnected or refreshList that finds both a playlist and a
     * bound service plays track 0; both clear it after use so it fires at most once.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    /**
     * Looked up and given its layout manager in onCreate; several methods dereference it without a
     * null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu, or null when the menu is not built yet or
     * needRefreshAction removed the item; expanding its action view shows refresh progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that arrived while refreshMenuItem was null;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgress;
    /**
     * Keeps the refresh item in the options menu; set only when the playlist resources are
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is shown; saved so the dialog contents are refilled after recreation,
     * and a restored true value makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the recycler view; manager broadcasts replace it, and onServiceConnected
     * swaps in the service's own object when the two lists are the same.
     */
    private Playlist playlist;
    private CacheLoader unusedLoader;
    /**
     * These view references are looked up lazily with findViewById; onStop clears seekBar, and
     * onStop and playTrack clear trackTitleView so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // variables to help us remember permission requests while we're waiting
    // for responses from the user
    private int pendingPermRequest = -1;
    /**
     * Together with pendingPermRequest this remembers a sound request across permission prompts:
     * the request holds access type 1, 2 or 3, the target holds the track position, and -1 in
     * either means nothing is pending. Every outcome resets both to -1.
     */
    private int pendingPermTarget = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and reused, so each new message replaces the text of the same toast
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and the title and time text; applyColorTheme
     * overwrites it and derives secondaryColor from it.
     */
    private int color = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Set when a bind is started so onStart does not bind again while the first bind is pending;
     * onStop clears it after unbinding.
     */
    private boolean serviceBindRequested = false;

    // various types of ringtones supported by the system (ringtone, new message notification,
    // alarm sound)
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    /**
     * Each of these flags gates both adding its context menu entry and acting on its selection, so
     * a false flag hides the entry and makes the command a no-op.
     */
    private boolean alarmAllowed = false;

    /**
     * If {@code false} then the 'Share' item won't be added to a track's context menu.
     */
    private boolean shareAllowed = true;

    /**
     * If {@code false} then the 'Share' item is removed from the options menu.
     */
    private boolean shareMenuShown = true;

    /**
     * Visibility the blink tick applies next; each tick flips it, so the time text alternates
     * between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, which Android makes the main thread, so
     * runnables posted here from task callbacks run where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate, -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track position from the AutoPlayTrack intent extra, -1 when absent; when set it takes
     * priority over autoPlayPending and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it refreshes the now-playing views, resumes blinking
     * if paused on this list, reconciles the playlist with the service's, and runs any pending
     * auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder whose serviceRef points at the
            // AudioService; any other binder type makes this cast throw.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Done before reconciling so the title, time and buttons reflect whatever the service
            // is already playing.
            refreshNowPlaying();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                // check if this playlist is the one being managed by the audio service
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty list keeps it; only a list that isSameAs ours is
                // adopted below, and a different one is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // the service already has a playlist - we need to update ours to match it
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Sharing the service's object means index and state changes made by the
                        // service show up in this list without copying.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setUseCache(false);

                        // notify our recycler view that something has changed
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter may not exist yet if refreshList has not run; setPlaylist
                        // makes existing rows redraw from the shared list.
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // Set current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setUseCache(false);
                }

                // An explicit auto-play index wins over autoPlayPending. Both are cleared so the
                // request plays once, and the return skips the generic "play track 0" step. As in
                // refreshList, it plays only when the service is stopped or paused on another list.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() &&
                            !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Reached only when no explicit track was requested; unlike the branch above, this
                // plays track 0 without checking the service's state.
                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it sets the service's current file and loads
     * this activity's cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadFile("Radio78984_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Clearing the dialog task here drops its reference once the cache service is gone.
            cacheDialogTask = null;
        }
    };

    /**
     * Toggles the visibility of the current time, so it blinks while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // The blink is skipped until the time view has been looked up by setTimeText.
            if (timeCurrentView != null)
            {
                // stopBlinking stops the timer and forces the view visible, so the paused-hidden
                // state never survives a stop.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Task to display the track's progress.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // Without a service there is nothing to poll, and no new post is made, so the loop
            // ends.
            if (audioService == null)
                return;

            // The loop posts itself on the seek bar when one exists and on the time view
            // otherwise; onStop removes it from both.
            if (seekBar != null)
            {
                int pos = audioService.getCurrentPosition();
                // getCurrentPosition returns -1 when there is no position; the text then shows
                // 0:00 while the seek bar receives the -1 value.
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setTimeText("0:00");
                }

                // Rescheduling only while playing ends the loop on pause or stop;
                // refreshNowPlaying restarts it when playback resumes.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
                return;
            }

            // The same poll without a seek bar updates only the time text.
            int pos = audioService.getCurrentPosition();
            if (pos != -1)
                setTimeText(TimeFormatter.format(pos));
            else
                setTimeText("0:00");

            // Posting requires timeCurrentView, which setTimeText above has looked up.
            if (audioService.isPlaying())
                timeCurrentView.postDelayed(progressRunnable, 1000L);
        }
    };

    /**
     * Generate a description of the specified track.
     * <p/>This generates a description of a track - the metadata fields and, if wanted, the URI.
     * This description will be used when sharing.
     *
     * @param item AudioItem whose description we need to generate.
     * @return A formatted sentence summarizing the track item that was passed to this method.
     */
    private String describeTrack(final AudioItem item)
    {
        // Stays empty when the item is null or has neither a title nor a URI.
        String trackName = "";
        if (item != null)
        {
            // if a title's set then write the title and the optional metadata
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title Song, album A, no artist, year 1999 gives Song (A, 1999); with
                // only artist B it gives Song (B); with no metadata it is just Song.
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackName = title + " (";
                    if (hasAlbum)
                    {
                        trackName += album;
                        if (hasArtist)
                            trackName += ", " + artist;
                        if (hasYear)
                            trackName += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        trackName += artist;
                        if (hasYear)
                            trackName += ", " + year;
                    }
                    else if (hasYear)
                        trackName += year;
                    trackName += ")";
                }
                else
                    trackName = title;

                // append the URI when the item wants it shared
                if (item.shouldShareUri())
                {
                    if (trackName.length() > 0)
                        trackName += " ";
                    trackName += item.uri;
                }
            }
            else
            {
                // no name, just use the URI/filename instead
                String url = item.uri;
                // A null or empty URI leaves the name empty.
                if (url != null && url.length() > 0)
                    trackName = item.uri;
            }
        }

        // The name, possibly empty, is formatted into the listening_to string resource, which is
        // what the method returns.
        String listenMsg = getString(R.string.listening_to, trackName);
        return listenMsg;
    }

    /**
     * Stores the request, then either acts at once when WRITE_EXTERNAL_STORAGE is granted or asks
     * for it, optionally after a rationale dialog. The access type is used as the permission
     * request code so onRequestPermissionsResult knows which sound to set.
     */
    private void setRingtoneWithPermission(final int accessType, final int trackNum)
    {
        // check our write permission first
        pendingPermRequest = accessType;
        // Stored before any branch because the permission callbacks only receive the request code
        // and must read the track position from here.
        pendingPermTarget = trackNum;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission has not been granted yet.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Provide an additional rationale to the user before requesting the permission.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int button)
                    {
                        // One listener serves both buttons, so the button constant decides between
                        // cancelling and asking.
                        switch (button)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel
                                pendingPermRequest = -1;
                                pendingPermTarget = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Ok
                                ActivityCompat.requestPermissions(Radio78984.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermRequest);
                                return;

                            // Any other button is treated like cancel so no request stays pending.
                            default:
                                pendingPermRequest = -1;
                                pendingPermTarget = -1;
                                return;
                        }
                    }
                };

                // Back press or touching outside the dialog also drops the pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermRequest = -1;
                        pendingPermTarget = -1;
                    }
                };

                // Returning here leaves the request pending until the user answers the dialog.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    accessType);
            return;
        }

        // write permission has been granted
        switch (accessType)
        {
            case 1:
                setAsSound(trackNum, 1);
                break;
            case 2:
                setAsSound(trackNum, 2);
                break;
            case 3:
                setAsSound(trackNum, 4);
                break;
            default:
                break;
        }

        // Cleared after acting so a later onActivityResult does not repeat the request.
        pendingPermRequest = -1;
        pendingPermTarget = -1;
    }

    /**
     * Starts the playlist manager service with a LOAD action for the JSON playlist file and the
     * given maximum age in milliseconds. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAge)
    {
        final Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78984.PlaylistManager.action.LOAD",
                null,
                this,
                Radio78984_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78984_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons get the same click listener, which tells them apart by the button constant; the
     * cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Clears the fetch state, then on the main thread removes progress dialog 3, fills the
     * trackInfo fields from the item and the fetched result, and shows dialog 2, whose contents
     * onPrepareDialog fills.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result)
    {
        // Cleared first so a later cancel of dialog 3 finds no task and onSaveInstanceState stores
        // no pending item.
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    String streamStats;

                    // The result is compared with TrackInfo2.empty() by reference; any other
                    // non-null result counts as fetched stream info.
                    if (result != null && result != TrackInfo2.empty())
                    {
                        String newline = System.getProperty("line.separator");

                        // Example: item title Radio One with song title Track A gives Radio One,
                        // two line separators, then Track A; an empty song title leaves just Radio
                        // One.
                        trackInfoTitle = result.getSongTitle().length() > 0 ?
                                item.title + newline + newline + result.getSongTitle() :
                                item.title;
                        // Status non-zero selects the online string, zero the offline one; the
                        // listener, peak, max and bitrate lines follow, each on its own line.
                        streamStats = getString(
                                        result.status != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline) + newline +
                                        getString(R.string.metadata_current_listeners,
                                                result.currentListeners,
                                                result.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                        newline +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) +
                                        newline +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        streamStats = "";
                    }

                    trackInfoShoutcast = streamStats;
                    // Artist, album and year are cleared so values from an earlier dialog do not
                    // reappear; onPrepareDialog hides empty fields.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The description starts at the top for a new item; onSaveInstanceState
                    // updates this while the dialog is open.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on this playlist and on the service's playlist, which may be the same
     * object, persists its name under PLAYLIST_MODE in the shared preferences file, and shows the
     * message if it is non-empty.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is on disk before the toast appears.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode, except the service is updated through
     * its setter and the preference key is REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();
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
     * The pause button is shown only when playback is running and the service's list isSameAs this
     * one; playback of another list leaves the play button visible.
     */
    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Check if this is a different URL than the last failed one.
     *
     * @param html URL to check.
     * @return {@code true} if this is NOT the same as the last failed URL.
     */
    private boolean isNewHtml(final String html)
    {
        boolean retry = html != null && !html.equals(lastBadHtml);
        return retry;
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks on
     * disk for the file at the cache service's path for that name.
     */
    private boolean cacheFileExists(final String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Needed from API 23 on, where modifying system sounds needs the write-settings permission,
     * granted on a system settings screen. After confirmation it opens that screen with request
     * code 50, and onActivityResult resumes the stored request.
     */
    private void requestWriteSettingsPermission(final int accessType, final int trackNum)
    {
        pendingPermRequest = accessType;
        pendingPermTarget = trackNum;

        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int button)
            {
                switch (button)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel
                        pendingPermRequest = -1;
                        pendingPermTarget = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Ok - let the user grant the "modify system settings" permission
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: URI opens the settings entry for this application.
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
                        startActivityForResult(intent, 50);
                        return;
                    }

                    default:
                        pendingPermRequest = -1;
                        pendingPermTarget = -1;
                        return;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermRequest = -1;
                pendingPermTarget = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    private void showToast(final String text)
    {
        if (text != null && text.length() > 0)
        {
            // The toast is created with empty text and the real text is set below, so creation and
            // reuse share one path.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Make the service use the given playlist, carrying over the current track position.
     */
    private void syncServicePlaylist(final Playlist target)
    {
        // With no service or no target nothing changes; when the service has no playlist, the
        // target is simply handed over below.
        if (audioService != null && target != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // When the service already holds this activity's current playlist object, the
                // index is not carried over and only the state and list are pushed.
                if (!servicePlaylist.equals(playlist))
                {
                    // A service list that is not the same as the target is left untouched and the
                    // method returns without handing anything over.
                    if (!servicePlaylist.isSameAs(target))
                        return;

                    int pos = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // playing; otherwise the current item is looked up in the target, first as an
                    // item and then by URI, and -1 when it is missing.
                    if (pos == -1 || !AudioItem.areEqual(servicePlaylist.getItem(pos), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            pos = target.indexOf(item);
                            if (pos == -1)
                            {
                                // match based on the track file
                                pos = target.indexOfUri(item.uri);
                            }
                        }
                        else
                            pos = -1;
                    }
                    // An index that is -1 or out of range for the target leaves the target's
                    // current index as it was.
                    if (target.isValidIndex(pos))
                        target.setCurrentIndex(pos);
                }
                // The service's playback state is copied so the new list shows the same playing or
                // paused state.
                target.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(target);
            audioService.playerType = 3;
        }
    }

    /**
     * A color of -1 means use the primary color of the toolbar_theme attribute; if that attribute
     * is absent the previous tint is kept. The secondary color is derived from the tint, and the
     * play, pause, stop, title and time views are tinted.
     */
    private void applyColorTheme(int color)
    {
        if (color == -1)
        {
            // retrieve theme color
            int toolbarThemeVal = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (toolbarThemeVal != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeVal));
                this.color = color;
            }
        }
        else
            this.color = color;

        // Falls back to the main tint when no toolbar theme is available.
        this.secondaryColor = this.color;
        int toolbarThemeVal = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (toolbarThemeVal != 0)
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeVal), this.color);

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(this.color, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(this.color, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(this.color);

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(this.color);

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(this.color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Set the audio from the selected audioItem as a Ringtone, notification sound, or alarm sound.
     *
     * @param ringtoneType 1 (ringtone), 2 (notification sound) or 4 (alarm sound)
     */
    private void setAsSound(final int position, final int ringtoneType)
    {
        // External storage must be mounted; otherwise a toast names the sound type and nothing is
        // set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem;
                // An invalid position yields a null item and the could-not-get-item toast below.
                if (playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);
                else
                    audioItem = null;

                if (audioItem != null)
                {
                    // check if this is a live stream
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // ringtones can only be set on a phone
                    if (!isCellularPhone() && ringtoneType == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The actual work runs in SetRingtoneService, which gets the item, the
                    // playlist folder and the sound type; its outcome is broadcast as RINGTONE_SET
                    // or ERROR.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", audioItem);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the time view on first use and ignores the text when the layout has no such view.
     */
    private void setTimeText(final String timeStr)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeStr);
    }

    /**
     * Makes the given position current, then, if the adapter has an item there and a service
     * exists, hands the playlist to the service and starts its play action for that position.
     */
    private void playTrack(int trackNum)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackNum);
        // recyclerView is dereferenced without a check, so this requires onCreate to have run;
        // with no adapter the item is null and nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackNum) : null;
        if (item != null && audioService != null)
        {
            // make sure audio service is using our playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setUseCache(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", trackNum);
            startService(intent);

            // refreshNowPlaying sets the title only when this reference is null, so clearing it
            // makes the next refresh show the new track's title.
            trackTitleView = null;

            // If not yet bound, the same play intent is used to bind; the connection callback then
            // refreshes the views, so the refresh below is skipped.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshNowPlaying();
        }
    }

    /**
     * Records the text in statusText for saving, then shows it if the title view exists.
     */
    private void setTitleText(final String trackTitle)
    {
        this.statusText = trackTitle;
        if (this.trackTitleView == null)
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        if (this.trackTitleView != null)
            this.trackTitleView.setText(trackTitle);
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String soundTypeName(final int type)
    {
        int nameId;
        switch (type)
        {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Repeat mode used when there is no playlist to read it from.
     */
    private static Playlist.RepeatMode getPlaylistRepeat()
    {
        return Playlist.RepeatMode.OFF;
    }

    private static String buildEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Hands the manager a new playlist builder through its static setter and starts an EXPAND
     * action naming this activity's track resource arrays, with saving after expansion. The
     * refresh progress shows until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78984.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio78984_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio78984/radio_playlist_408352_260045_78984";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The current shuffle order is carried into the expanded list; repeat is reset to OFF,
        // though the receiver reapplies the previous repeat mode when the result arrives.
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio78984_PlaylistManager.setPlaylist(builder.build());

        // add our track files
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78984_track_files);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78984_track_titles);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78984_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78984_track_types);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78984_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // If the menu does not exist yet, showRefreshItem sets startProgress so the progress
        // appears once it is built.
        showRefreshItem();
    }

    /**
     * Refresh the list shown in the recycler view and start any pending auto-play.
     */
    private void refreshList()
    {
        // Called from onCreate and from manager broadcasts; without a recycler view there is
        // nothing to refresh and pending auto-play stays pending.
        if (recyclerView == null)
            return;

        // The adapter is created once; later calls only swap in the new playlist so scroll state
        // and row views are kept.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio78984));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // restore recycler view to previous position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Auto-play needs both a playlist and a service; if either is missing the requests stay
        // set for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // Since && binds tighter than ||, this plays when the service is stopped, or when
                // it is paused on a different list; playback of this list is never restarted.
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                // only start if nothing else from this list is already playing
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                    playTrack(0);
            }
            // Cleared whether or not playback started, so a skipped request never fires later.
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the per-activity
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Return the current track order for the selected playlist.
     *
     * @return The current shuffle mode for the current playlist.
     */
    private Playlist.ShuffleMode getPlaylistOrder()
    {
        Playlist.ShuffleMode order = null;
        // Falls back in order: this playlist's mode, then the service's mode, then SEQUENTIAL when
        // neither exists.
        if (order == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            order = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state name and current index when a playlist exists; nothing is saved before the
     * layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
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
     * Compares by isSameAs, not by reference, so a reloaded copy of the same list still counts as
     * this playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Forces the time text visible after stopping so it is never left hidden mid-blink.
     */
    private void stopBlinking()
    {
        if (blinker != null && timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so it always counts
     * as held.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing TelephonyManager is treated as a phone; only an explicit PHONE_TYPE_NONE rules the
     * device out.
     */
    private boolean isCellularPhone()
    {
        TelephonyManager svc = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return svc == null || svc.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress; when the item does not exist yet,
     * startProgress is set to true so onCreateOptionsMenu shows it later, and otherwise it is set
     * to false.
     */
    private void showRefreshItem()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.expandActionView(refreshMenuItem);
        startProgress = refreshMenuItem == null;
    }

    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Collapses the refresh action view and drops any deferred progress request.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgress = false;
    }

    /**
     * Update the title, time and play/pause buttons from the audio service.
     */
    private void refreshNowPlaying()
    {
        // Nothing is updated unless the service is playing or holding this list.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                // The title is set only while the view reference is null, which is the case after
                // playTrack or onStop cleared it.
                if (trackTitleView == null)
                    setTitleText(audioService.getNowPlayingText());

                int pos = audioService.getCurrentPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                // Removing before posting keeps a single progress loop running even when this runs
                // several times.
                if (timeCurrentView != null)
                    timeCurrentView.removeCallbacks(progressRunnable);
                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
            }
            else
            {
                setTimeText("0:00");
            }

            // The buttons follow the service state even when it has no track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Save the playlist in its current state
     * @see #loadPlaylist(long)
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78984.PlaylistManager.action.SAVE",
                null,
                this,
                Radio78984_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78984_playlist.json");
        // The list is placed in the manager's static slot before the SAVE intent is started.
        Radio78984_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    @Override
    public final void onItemClick(final int position)
    {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0)
            return;

        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id as the command number and its item id as the track position;
     * onContextItemSelected reads both back. The track info entry is added only when the item
     * exists.
     */
    @Override
    public final void onCreateItemContextMenu(
            final ContextMenu menu,
            final int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // add "track info" as the first entry
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also requires a phone radio, matching the check in setAsSound.
            if (ringtoneAllowed && isCellularPhone())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio78984_activity_title);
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
        String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
        return parentClasses;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. If the permission is now held and
     * a request is still pending, it continues with the storage permission step; otherwise the
     * pending request is dropped. Every result is still passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // result of the "modify system settings" request
        if (requestCode == 50)
        {
            boolean hasPermission = canWriteSettings();
            if (hasPermission)
            {
                // check if we have an operation to set something as a ringtone
                if (pendingPermRequest != -1 && pendingPermTarget != -1)
                    setRingtoneWithPermission(pendingPermRequest, pendingPermTarget);
            }
            else
            {
                pendingPermRequest = -1;
                pendingPermTarget = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts playback at the current index, or 0
     * without a playlist; pause and stop forward to the service; prev and next move either the
     * service or only this list; the indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(final View v)
    {
        if (v == null)
            return;

        int viewId = v.getId();
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (viewId == R.id.prev)
        {
            // if playing then let the audio service deal with it
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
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
        else if (viewId == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode order = getPlaylistOrder();
            boolean isOrdered = order == Playlist.ShuffleMode.SEQUENTIAL;
            if (isOrdered)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, reading the current
            // mode from the playlist or the OFF fallback.
            Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : getPlaylistRepeat();
            switch (repeat)
            {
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
                    break;
            }
        }
    }

    /**
     * The item id carries the track position and the group id carries the command set in
     * onCreateItemContextMenu; an id of -1 or an unknown group goes to the superclass. Any case
     * that breaks out of the switch still ends in the return true at the bottom.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackNum = item.getItemId();
        if (trackNum == -1)
            return super.onContextItemSelected(item);

        int cmd = item.getGroupId();
        // Group 6 stores the item and shows progress dialog 3; onPrepareDialog starts the info
        // fetch for that pending item.
        if (cmd == 6)
        {
            if (playlist != null)
            {
                final AudioItem audioItem = playlist.getItem(trackNum);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent intent;
        switch (cmd)
        {
            // Sound commands 1 to 3 first need the write-settings permission and then, in
            // setRingtoneWithPermission, the storage permission.
            case 1:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, trackNum);
                    else
                        requestWriteSettingsPermission(1, trackNum);
                    return true;
                }
                break;

            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, trackNum);
                    else
                        requestWriteSettingsPermission(2, trackNum);
                    return true;
                }
                break;

            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, trackNum);
                    else
                        requestWriteSettingsPermission(3, trackNum);
                    return true;
                }
                break;

            // Shares plain text describing the selected track through ACTION_SEND, falling back to
            // the app title when the description is empty.
            case 4:
                // handle share item
                if (shareAllowed)
                {
                    intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackNum);
                        if (audioItem != null)
                        {
                            String trackName = describeTrack(audioItem);
                            if (trackName.length() == 0)
                            {
                                // no name, just use the app name instead
                                trackName = getString(R.string.listening_to, AppInfo.getTitle(this, toolbarTheme));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackName);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Command 11 caches the track and plays it when the download finishes. It builds an
            // AudioService play intent carrying the position, playlist id, manager prefix, title
            // and a pending intent to reload the playlist, then passes it to the download as a
            // PendingIntent.
            case 11:
                // cache the item and play it once downloaded
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(trackNum);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Distinct request codes keep PendingIntents apart, because Android treats
                        // intents differing only in extras as the same PendingIntent and would
                        // reuse an earlier one.
                        int code = IdGenerator.next();
                        Playlist tmpPlaylist = playlist;
                        String title = audioItem.title;

                        intent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", trackNum);
                        intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                        if (tmpPlaylist != null)
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", tmpPlaylist.id);
                        intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX", Radio78984_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", title);

                        // pending intent to load the playlist
                        Intent loadIntent = Radio78984_PlaylistManager.createLoadIntent(this, "Radio78984_playlist.json");
                        intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pending = PendingIntent.getService(this, code, intent, 0);
                        if (pending != null)
                        {
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the same PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri,
                                        false,
                                        true,
                                        pending);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", pending);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            // Command 12 downloads the track into the cache without playing it, either through the
            // bound service or a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                // cache the item
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(trackNum);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            // Command 13 cancels a download and needs the bound cache service.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    final AudioItem audioItem = playlist.getItem(trackNum);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Commands 14 and 15 behave like tapping the row.
            case 14:
            case 15:
                // same as clicking on a row in the list
                playTrack(trackNum);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop, commands 16 and 17, act only when the selected track is the current
            // one in the list the service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum))
                {
                    audioService.playerType = 3;
                    audioService.setUseCache(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum))
                {
                    audioService.playerType = 3;
                    audioService.setUseCache(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Command 18 resets the service position if the track is current in the service's
            // list, and resets the cached progress to 0 when the cache service is bound; the rows
            // are then redrawn.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum))
                    {
                        audioService.playerType = 3;
                        audioService.setUseCache(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(trackNum), 0);
                        updated = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(trackNum), 0);
                        updated = true;
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Command 19 deletes the cached download through the bound service or a DELETE intent.
            case 19:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(trackNum);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteDownload(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", audioItem.uri);
                        startService(intent);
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
     * Sets up the controls and list, restores saved state, reads the auto-play request, and then
     * either starts loading the playlist, builds it from resources, or leaves an ongoing manager
     * operation to finish. It ends by applying the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78984_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The controls layout replaces the stub; if inflation gives no view the stub is
            // hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of View.NO_ID lets the inflated layout keep its own id.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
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
        // recyclerView is used without a null check here and elsewhere, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (toolbarTheme == -1)
            toolbarTheme = AppInfo.getTitleId(this);

        // Set when a saved pending item shows that an info fetch was interrupted by recreation.
        boolean secondStart = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                secondStart = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title also looks up the title view reference.
            if (statusText != null)
                setTitleText(statusText);

            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Reset on every creation so only a request made after this point can trigger auto-play.
        autoPlayPending = false;

        // Unless the manager is loading or expanding, the playlist is either loaded asynchronously
        // (expandable list) or built from resources and shown at once. Otherwise only the
        // menu flags are recomputed, and only on a fresh start, since saved state already carries
        // them.
        if (!Radio78984_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio78984_track_types, R.array.Radio78984_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A fresh start allows a saved playlist up to 86,400,000 ms old, which is 24
                // hours; when restoring an open track info dialog or an interrupted fetch, 0 is
                // passed instead.
                long delta = !showingTrackInfo &&
                        !secondStart ? 86400000L : 0L;
                loadPlaylist(delta);
            }
            else
            {
                // Non-expandable lists are built synchronously from the track resource arrays and
                // shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio78984/radio_playlist_408352_260045_78984";
                builder = builder.addTracks(this,
                        R.array.Radio78984_track_files,
                        R.array.Radio78984_track_titles,
                        R.array.Radio78984_track_descriptions,
                        R.array.Radio78984_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio78984_track_types, R.array.Radio78984_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A manager already expanding shows the refresh progress. If the menu does not exist
            // yet, startProgress holds the request until it does.
            if (Radio78984_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        // use the volume buttons to change the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            this.displayRotation = display.getRotation();

        // -1 makes applyColorTheme take the color from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Dialog 2 shows track info in the inflated trackInfoView; its OK button and cancel both clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch
     * and removes the dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // build up the "getting track info" dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = progressDialog;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Share is shown as an action or removed; refresh is kept only when needRefreshAction is set,
     * and a deferred progress request is replayed once refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown)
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
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgress)
                showRefreshItem();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The fetch is cancelled so its callback does not try to show a dialog on a destroyed
        // activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position and asks the manager to expand again; share builds text from
     * the service or the current item; repeat and shuffle entries set modes without a toast.
     * Shuffle entries report not consumed, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;

            case R.id.share:
            {
                String trackName = "";
                // The service's now-playing text is used unless it is empty or equals the no_track
                // string, and the current item's URI is appended when it should be shared.
                if (audioService != null && audioService.hasTrack())
                {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0 &&
                            !serviceTitle.equals(getString(R.string.no_track)))
                        trackName = getString(R.string.listening_to, serviceTitle);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUri())
                    {
                        if (trackName.length() > 0)
                            trackName += " ";
                        trackName += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    trackName = describeTrack(playlist.getCurrentItem());
                }

                // Example: with no service track and no current index the text becomes
                // listening_to formatted with the app title.
                if (trackName.length() == 0)
                    trackName = getString(R.string.listening_to, AppInfo.getTitle(this, toolbarTheme));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(intent);

                consumed = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                consumed = true;
                break;

            default:
                consumed = false;
                break;
        }

        if (!consumed)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving on every pause lets refreshList restore the scroll position later.
        savePlaybackState();

        this.retainedInstance = false;
    }

    /**
     * For dialog 2, each optional field's heading, divider and value are shown only when its text
     * is non-empty, and the title falls back to track_has_no_title. For dialog 3, it starts the
     * info fetch that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                View labelView;
                View divider;
                TextView valueView;

                // title field is always visible
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    String titleText = trackInfoTitle;
                    if (titleText == null || titleText.length() <= 0)
                        titleText = getString(R.string.track_has_no_title);
                    titleTextView.setText(titleText);
                }

                // artist
                labelView = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (valueView != null)
                    {
                        valueView.setText(trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                }

                // album
                labelView = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (valueView != null)
                    {
                        valueView.setText(trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                }

                // year
                labelView = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (valueView != null)
                    {
                        valueView.setText(trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                }

                // shoutcast info
                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (valueView != null)
                    {
                        valueView.setText(trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                }

                // description
                labelView = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (valueView != null)
                    {
                        valueView.setText(trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);

                        // restore scroll position after recreate or config change
                        final ScrollView scrollView;
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the text has been laid out;
                            // scrolling earlier would be clamped to the old content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            AudioItem url = pendingItem;
            if (url != null)
            {
                // Live streams are queried with StreamInfoTask2 unless their URI matches
                // lastBadHtml, in which case empty info is shown straight away.
                if (url.type.isLiveStream())
                {
                    // see if we need to retry
                    boolean retry = isNewHtml(url.uri);
                    if (retry)
                    {
                        pendingItem = url;
                        StreamInfoTask2.ResultCallback callback = new Radio78984StreamInfoResultCallback(this, url);
                        StreamInfoTask2 task = new StreamInfoTask2(callback);
                        infoTask = task;
                        task.execute(new String[] { url.uri });
                    }
                    else
                        showTrackInfo(url, TrackInfo2.empty());
                }
                else
                {
                    pendingItem = url;
                    TrackInfoListener callback = new Radio78984TrackInfoReadyListener(this, url);
                    // Assets are opened from the APK, prefixed with the playlist folder when one
                    // is set; for example folder radio and track a.mp3 give radio/a.mp3.
                    if (url.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try
                        {
                            String trackPath = url.uri;
                            String dir = playlist != null ? playlist.folder : null;
                            if (dir != null && !"".equals(dir))
                                trackPath = dir + "/" + trackPath;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(trackPath) });
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // runnable is posted with the item.
                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new Radio78984ShowTrackInfoRunnable(this, url));
                        }
                    }
                    else
                    {
                        // Other items are read by URI with StreamInfoTask.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[] { url.uri });
                    }
                }
            }
            else
            {
                // With no pending item, for instance after it was cleared, a failure runnable is
                // posted instead of starting a fetch.
                if (handler != null)
                    handler.post(new Radio78984TrackInfoFailedRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // Request codes 1 to 3 are the access types from setRingtoneWithPermission and map to
        // sound types 1, 2 and 4; a denial sets nothing. The pending request is cleared afterwards
        // whatever the code.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermTarget, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermTarget, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermTarget, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermRequest = -1;
        pendingPermTarget = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists depend on manager state here. A status of EXPANDED leads to
        // expanding again, and SAVED to reloading with a 24-hour maximum age.
        if (playlistExpandable)
        {
            AdManager.refresh();

            // if it's just been expanded move to "save" state
            PlaylistStatus status = Radio78984_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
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
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch item, the track info fields, the menu flags and the title under the
     * keys onCreate reads; the description scroll offset is captured only while the dialog and its
     * view exist.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // same as in onCreate()
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start so a preference change made elsewhere is picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START action; the connection callback finishes setup once the service is
        // ready.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Intent intent = new Intent("net.mivorio.dev260045.app408352.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // The audio service receiver listens for state, now-playing text, position, track
            // changes and errors.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                // register our receiver with the broadcast manager
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                // register our receiver with the broadcast manager
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            // The manager receiver listens for loaded, not loaded, saved, expanded and error
            // broadcasts.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app408352.Radio78984.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78984.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app408352.Radio78984.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                // register our receiver with the broadcast manager
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Shows the current state at once if the service is already bound.
        refreshNowPlaying();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on every stop, unless the manager is saving or expanding.
        if (playlistExpandable && !Radio78984_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Then the cache sync is cancelled, the service unbound, all three receivers unregistered
        // and the blink and progress loops stopped, so no callback touches this activity while it
        // is stopped.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressRunnable);
        if (seekBar != null)
            seekBar.removeCallbacks(progressRunnable);

        // clear audio view references
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgress, so a stopped activity does not replay refresh progress on its
        // next menu build.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor)
    {
        // A toolbar color of -1 leaves the controls background unchanged, while themeColor is
        // passed on even when it is -1, which makes applyColorTheme use the theme color.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(this.toolbarColor);
        }

        applyColorTheme(themeColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Playlist manager-related events.
     * <p>The general flow is as follows with notifications in parentheses: LOAD (PLAYLIST_LOADED or PLAYLIST_NOT_LOADED) -> EXPAND (PLAYLIST_EXPANDED) -> SAVE (PLAYLIST_SAVED)
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the manager's results: a loaded or expanded list replaces this one and is synced
         * with the service, a not-loaded result triggers expansion from resources, and an
         * expanding error hides the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean updateService = false;

            if ("net.mivorio.dev260045.app408352.Radio78984.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced, so it compares the service's list with
                // the old list; a service with no list always takes the new one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    updateService = true;

                // The current repeat and shuffle modes are captured before replacement and
                // reapplied so a reload keeps the user's choices.
                Playlist.RepeatMode currentRepeat = playlist != null ? playlist.repeatMode : getPlaylistRepeat();
                Playlist.ShuffleMode currentShuffle = getPlaylistOrder();
                Playlist loadedList = Radio78984_PlaylistManager.getPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    syncServicePlaylist(playlist);

                    // reset our UI with the new track order
                    refreshList();

                    // tell the playlist manager to save this new playlist
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshNowPlaying();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
                return;
            }

            if ("net.mivorio.dev260045.app408352.Radio78984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            if ("net.mivorio.dev260045.app408352.Radio78984.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    updateService = true;

                Playlist.RepeatMode currentRepeat = playlist != null ? playlist.repeatMode : getPlaylistRepeat();
                Playlist.ShuffleMode currentShuffle = getPlaylistOrder();
                Playlist loadedList = Radio78984_PlaylistManager.getPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    syncServicePlaylist(playlist);

                    // reset our UI with the new track order
                    refreshList();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The progress is hidden even when the manager returned no list.
                hideRefreshProgress();
                return;
            }

            // Only ERROR broadcasts reach the status check; PLAYLIST_SAVED and any other action
            // need no work here.
            if (!"net.mivorio.dev260045.app408352.Radio78984.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app408352.Radio78984.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorStr = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
                if (errorStr != null)
                {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStr);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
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
     * Receive status updates from an AudioService instance.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every update is ignored unless the service's list isSameAs this one, so playback of
         * another list never changes these views.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                // not our playlist
                return;
            }

            if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateStr))
                {
                    // Preparing shows the new title and the pause button and resets the time
                    // before playback begins.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Stopped resets progress and clears the title unless it already shows the
                    // no_track string.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;

                    case Playing:
                        refreshNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            // The position extra defaults to 0 when absent.
            if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }

            // Empty or missing text becomes the no_track string; text arriving while the service
            // is stopped clears the title instead, unless it currently shows no_track.
            if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0)
                {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                else
                    text = getString(R.string.no_track);

                setTitleText(text);
                return;
            }

            if (!"net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title when present.
                String msg = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTitleText(msg);
            }
        }
    }

    /**
     * Syncs the cache status of the playlist's items with the cache service in the background.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before the task runs; both background and completion steps read the
         * activity's playlist, services and list through it.
         */
        Radio78984 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean updateList = false;
            // Without a playlist or a bound cache service nothing is synced and the result is
            // false.
            if (playlist != null && activity.audioCacheService != null)
            {
                final boolean allowCaching = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // only manipulate the current item's state if this playlist is the one being played
                    boolean onCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Off the current list, AudioItem.empty() is used as the current item and
                    // onCurrentPlaylist is false, so the current-item step below does nothing.
                    AudioItem currentItem = onCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int numTracks = activity.playlist.size();
                    updateList = false;

                    // Checking isCancelled each pass lets onStop's cancel end the loop early.
                    for (int i = 0; i < numTracks && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String path = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);

                        // if we're managing this item then sync its state
                        if (activity.audioCacheService.isDownloaded(path))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(path);
                            if (cacheItem.cached)
                            {
                                // A cached flag is cleared when caching is disabled or the cached
                                // file is gone.
                                if (!(allowCaching && activity.cacheFileExists(cacheItem.fileName)))
                                {
                                    // external file doesn't exist, or caching isn't allowed now
                                    activity.audioCacheService.setItemFlag(path, false);
                                    updateList = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // if the status is "downloaded" make sure the file really is in the cache
                                if (allowCaching && activity.cacheFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(path, true);
                                else
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                updateList = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // Queued items are downloaded when auto-download is on, except live
                            // streams and items that are not cacheable.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED)
                            {
                                // trigger download
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    activity.audioCacheService.downloadFile(item.uri);
                            }
                            else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!onCurrentPlaylist || !isCurrentItem))
                            {
                                activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                updateList = true;
                            }
                        }

                        // check if this is the current song and it's the current playlist
                        if (onCurrentPlaylist && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                            }
                            else if (activity.audioService.isPaused())
                                activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                            else
                                continue;
                            updateList = true;
                        }
                    }
                }
                else
                {
                    // set status of cached items to match what's actually downloaded
                    final int numTracks = activity.playlist.size();
                    updateList = false;

                    for (int i = 0; i < numTracks && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        final String trackPath = item.uri;
                        if (activity.audioCacheService.isDownloaded(trackPath))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(trackPath);
                            if (cacheItem.cached)
                            {
                                if (allowCaching && activity.cacheFileExists(cacheItem.fileName))
                                    continue;
                                activity.audioCacheService.setItemFlag(trackPath, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (allowCaching && activity.cacheFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(trackPath, true);
                                else
                                    activity.audioCacheService.setItemStatus(trackPath, CacheItem.CacheState.NONE);
                            }
                            updateList = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService svc = activity.audioCacheService;
            }

            // Returned for onPostExecute, true when any item status was changed.
            return new Boolean(updateList);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread after the loop; the rows are redrawn only if the task was not
         * cancelled, something changed and the list still exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updateList = (Boolean) result;
            if (!isCancelled() && updateList && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
