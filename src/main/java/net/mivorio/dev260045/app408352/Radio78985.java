/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService, to which it also sends startService intents. onCreate either
 * builds the playlist straight from resource arrays or asks Radio78985_PlaylistManager to load or
 * expand it; PlaylistManagerReceiver then adopts the manager's playlist and hands it to the
 * service. AudioServiceReceiver mirrors state, position and now-playing text in the controls, and
 * most UI updates are gated on isPlayingPlaylist, i.e. the service holding a playlist that
 * isSameAs this one. Binding and receiver registration happen in onStart and are undone in onStop,
 * so the receivers only run between those two callbacks. Context-menu actions set sounds through
 * SetRingtoneService after write-settings and storage permission round trips, share track text,
 * manage downloads through AudioCacheService, and show a track-info dialog filled by background
 * info tasks.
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
 * Acts as its own click listener for the control buttons and as the item-click and context-menu
 * listener of the PlaylistAdapter, which updateAdapter constructs with this activity in all three
 * listener slots.
 */
public class Radio78985 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Playlist shown in the list, null until onCreate builds it or a load arrives. It is replaced
     * as a whole when the playlist manager reports a load or expansion, and it is compared with
     * the service's playlist through isSameAs to decide whether playback events belong to this
     * screen.
     */
    private Playlist playlist;
    /**
     * Keeps the refresh item in the options menu when true. It is set for expandable playlists and
     * carried across recreation under the NeedRefreshAction key.
     */
    private boolean needRefresh;
    /**
     * Background colour of the music controls, stored only when onToolbarSwatchReady receives a
     * colour other than -1.
     */
    private int swatchColor;
    /**
     * When true, the share item is pinned to the toolbar with its own icon; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareItem = true;
    /**
     * -1 means not resolved yet. onCreate loads it once from AppInfo, and the share fallbacks pass
     * it when asking for the app name.
     */
    int accentColor = -1;

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the key
     * material.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * The three local receivers exist only between onStart and onStop. onStart registers one only
     * while its field is null, so a second onStart cannot register a duplicate, and onStop
     * unregisters and clears each one.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreate, before onStart uses it to register the receivers, so that order of
     * callbacks must hold.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheLoader serviceStateHolder;
    /**
     * Reference obtained from the cache service binder. While it is non-null, the download,
     * cancel, delete and reset-progress menu actions call it directly; otherwise the download and
     * delete actions fall back to startService intents.
     */
    private AudioCacheService audioCacheService;

    private boolean cacheConnected;
    /**
     * Background reconciliation of cache entries. onStop cancels it and drops the reference, and
     * onPostExecute checks isCancelled, so a cancelled run does not redraw the list.
     */
    private CacheSyncTask cacheTask;

    /**
     * Service reference taken from the playback binder. It is null before the first connection, so
     * every use checks it. onDestroy clears it, but onServiceDisconnected and onStop only reset
     * serviceBound and leave the reference set.
     */
    private AudioService audioService;
    /**
     * Kind of sound waiting for permission, as mapped in setMediaWithPermission: 1 ringtone, 2
     * notification sound, 3 alarm. Together with pendingPermissionCode, which holds the list
     * position, it survives the trip to a permission dialog or the system settings screen. -1 in
     * both means nothing is pending, and every denial, cancellation or finished result resets
     * both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionCode = -1;

    /**
     * Overwritten from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(net.mivorio.dev260045.app408352.R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * A single Toast is kept and reused by showToast, so consecutive mode messages replace its
     * text instead of building a new Toast each time.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * ARGB colours for the controls and the toolbar text. The 0xdf alpha byte gives a slightly
     * translucent white until applyColorTheme replaces them.
     */
    private int controlColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;

    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect.
     * serviceBindRequested is raised as soon as bindService is called, so onStart does not bind a
     * second time while a connection is still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * These flags decide both which context-menu items onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on the matching group.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;

    /**
     * When true and no auto-play track is set, the next service connection or updateAdapter run
     * starts track 0; onCreate clears it.
     */
    private boolean pendingPlaylistUpdate;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. Whichever of
     * onServiceConnected and updateAdapter first sees both a playlist and a service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Views are looked up lazily and cached. onStop nulls trackTitleView and seekBar, and
     * playTrack nulls trackTitleView, which makes the next updatePlaybackUi set the title again
     * from the service.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Visibility the blinker applies on its next tick; it is flipped after each tick.
     */
    private boolean timeVisible = false;

    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress should show once the refresh item exists, because
     * showRefreshProgress can run in onCreate before the options menu is built. It is saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshProgressVisible;

    /**
     * Set when a configuration-change instance is retained, and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * True when the playlist comes from the playlist manager service rather than straight from
     * resource arrays. In that case onStop saves the playlist and onRestart may reload or
     * re-expand it.
     */
    private boolean playlistExpandable;

    /**
     * Created with the looper of the thread that constructs the activity, which is the main
     * thread. showTrackInfo's dialog work therefore runs on the UI thread, whichever thread calls
     * it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate, or -1 if no display was returned.
     */
    private int initialRotation = -1;

    /**
     * Connection for the playback service. It is bound in onStart, and also in playTrack when no
     * binding exists yet.
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // The binder carries a reference to the service; the null checks below cover a
            // reference that yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Refreshes title, time and buttons now that the service can be queried; it does
            // nothing unless the service holds this playlist.
            updatePlaybackUi();

            // If the service is already paused on this playlist, the time display blinks, matching
            // the Paused case in AudioServiceReceiver.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null)
                    progressBlinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist aPlaylist = audioService.getPlaylist();
                // The service takes this playlist only when it has none or an empty one. When the
                // service holds some other non-empty playlist, it is left alone.
                boolean isDifferent = aPlaylist == null || aPlaylist.size() == 0;

                if (isDifferent) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(aPlaylist)) {
                    // When both describe the same playlist, the activity adopts the service's
                    // instance so the current index and player state are shared, and the adapter
                    // is pointed at that instance.
                    playlist = aPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(aPlaylist);
                }

                // Auto-play starts only if the service is stopped, or paused on a different
                // playlist. Example: autoPlayTrack 2 with the service playing this playlist leaves
                // playback as it is. Either way the request and any pending update are dropped.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() &&
                            !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistUpdate = false;
                }
                else if (pendingPlaylistUpdate) {
                    // Without an auto-play track, a pending playlist update starts from the first
                    // track.
                    playTrack(0);
                    pendingPlaylistUpdate = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // Same binder pattern as the playback connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheConnected = true;
            // The current file is set before the load is requested.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadFile("Radio78985_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheConnected = false;
            serviceStateHolder = null;
        }
    };

    /**
     * Each tick toggles the time view between visible and invisible. timeVisible starts false, so
     * the first tick hides the text and the second shows it, until stopBlinking or onStop stops
     * the timer.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and the elapsed time from the service, then reschedules itself after
     * 1000 ms while the service reports playing, so the chain ends by itself when playback stops.
     * A position of -1 is shown as 0:00. Callers remove pending copies before posting, so only one
     * chain runs.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    // Without a seek bar, only the time text is updated, and the runnable is
                    // rescheduled on the time view instead.
                    int position = audioService.getPosition();
                    if (position != -1)
                        setCurrentTimeText(TimeFormatter.format(position));
                    else
                        setCurrentTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds share text for an item: the title, then artist, album and year in parentheses, then a
     * space and the URL when the item has one. Example: title Song, artist A, no album, year 1999
     * gives Song (A, 1999). Without a title the URL alone is used. With neither, or with a null
     * item, the empty text is passed. The result is always formatted into the listening_to string.
     */
    private String describeTrack(AudioItem item) {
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

                String description = title;

                // Parentheses appear only when at least one of artist, album and year is present.
                // The else-if chain puts commas only between present parts, so album B and year
                // 1999 alone give Song (B, 1999).
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum)
                            description += ", " + album;
                        if (hasYear)
                            description += ", " + year;
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear)
                            description += ", " + year;
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }

                // hasUrl decides whether the URL is appended, and the separating space is added
                // only in front of it.
                if (item.hasUrl()) {
                    if (description.length() > 0)
                        description += " ";
                    description += item.url;
                }

                text = description;
            } else {
                if (item.url != null && item.url.length() > 0)
                    text = item.url;
            }
        }

        String cannedMessage = getString(net.mivorio.dev260045.app408352.R.string.listening_to, text);
        return cannedMessage;
    }

    /**
     * Receives the fetched info, or the empty marker, for an item and clears the fetch state. On
     * the handler thread it then swaps progress dialog 3 for info dialog 2, whose contents
     * onPrepareDialog fills from the trackInfo fields set here.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clearing the task and item first means a later cancel of the progress dialog finds no
        // task to cancel.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String text = null;
                    String separator = null;
                    // The empty marker is compared by reference. With real info, the stats text
                    // has five lines joined by the platform line separator: online or offline
                    // status, current and unique listeners, peak listeners, maximum listeners and
                    // bitrate.
                    if (info != null && info != TrackInfo2.empty()) {
                        separator = System.getProperty("line.separator");
                        // A non-empty subtitle goes under the title after a blank line, which
                        // takes two separators.
                        trackInfoTitle = (info.getSubtitle().length() > 0) ? item.title + separator + separator + info.getSubtitle() : item.title;
                        text = getString(info.online != 0 ? net.mivorio.dev260045.app408352.R.string.metadata_status_online : net.mivorio.dev260045.app408352.R.string.metadata_status_offline) + separator
                            + getString(net.mivorio.dev260045.app408352.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                            + getString(net.mivorio.dev260045.app408352.R.string.metadata_peak_listeners, info.peakListeners) + separator
                            + getString(net.mivorio.dev260045.app408352.R.string.metadata_max_listeners, info.maxListeners) + separator
                            + getString(net.mivorio.dev260045.app408352.R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        text = "";
                    }
                    trackInfoShoutcast = text;
                    // Artist, album and year are cleared so that onPrepareDialog hides those rows
                    // for this kind of info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top; saved scroll positions apply only
                    // to a restored dialog.
                    trackInfoScrollY = 0;
                    // showingTrackInfo is saved in onSaveInstanceState so the dialog can be
                    // restored, and it is cleared by the dialog's OK and cancel handlers.
                    showingTrackInfo = true;
                    showDialog(2);
                }

            });
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. onPrepareDialog starts a live-stream
     * info fetch only when this holds; otherwise it shows empty info at once.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk and,
     * when a playback service is present, with its play state. doInBackground returns true when it
     * changed any entry, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio78985 activity;

        /**
         * A cache entry counts as available only when the service is there, the file name is
         * non-empty and the resolved path exists.
         */
        private boolean isCacheAvailable(Radio78985 activity, String cachePath) {
            boolean result = false;
            if (activity.audioCacheService != null && cachePath != null && cachePath.length() > 0) {
                File f = new File(activity.audioCacheService.getCachePath(cachePath));
                result = f.exists();
            }
            return result;
        }

        @Override
        protected Boolean doInBackground(Void... v) {
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isCacheAvailable;
                String fileUri;
                // Both settings are read once per run, so a change made mid-run takes effect on
                // the next run.
                boolean allowDownload = CacheSettings.isCacheEnabled();
                boolean mayStartDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service is not on this playlist, the comparison item is the empty
                    // item, and every current-item test below is also paired with playlistPlaying.
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    boolean isCurrentItem;
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each step, so a cancel from onStop stops it
                    // early; null items are skipped.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        fileUri = item.url;
                        isCurrentItem = item.isSameItem(currentItem);
                        if (activity.audioCacheService.isDownloaded(fileUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fileUri);
                            // A flagged entry whose file is gone loses its flag and marks the run
                            // as changed, and so does any flagged entry while caching is disabled.
                            // Example: with the cache setting off, allowDownload is false, so
                            // every flagged entry is unflagged.
                            if (cacheItem.cached) {
                                isCacheAvailable = allowDownload && isCacheAvailable(activity, cacheItem.fileName);
                                result |= !isCacheAvailable;
                                if (!isCacheAvailable)
                                    activity.audioCacheService.setItemFlag(fileUri, false);
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // An unflagged DOWNLOADED entry is flagged when its file exists
                                // and otherwise reset to NONE; either way the list needs
                                // redrawing.
                                isCacheAvailable = allowDownload && isCacheAvailable(activity, cacheItem.fileName);
                                if (isCacheAvailable)
                                    activity.audioCacheService.setItemFlag(fileUri, true);
                                else
                                    activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                result = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued entries start downloading only when auto-download is enabled
                            // and the item is downloadable and not a live stream.
                            if (mayStartDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLive())
                                    activity.audioCacheService.downloadFile(item.url);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!playlistPlaying || !isCurrentItem)) {
                                // Entries still marked PLAYING or STREAMING that are not the
                                // service's current item on this playlist are set to STOPPED.
                                activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }

                        // The current item's entry mirrors the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused. A stopped service leaves the entry
                        // unchanged.
                        if (playlistPlaying && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.PLAYING);
                                result = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the file checks run; play-state updates wait
                    // for a run with a service.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        fileUri = item.url;
                        if (activity.audioCacheService.isDownloaded(fileUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fileUri);
                            if (cacheItem.cached) {
                                isCacheAvailable = allowDownload && isCacheAvailable(activity, cacheItem.fileName);
                                result |= !isCacheAvailable;
                                if (!isCacheAvailable)
                                    activity.audioCacheService.setItemFlag(fileUri, false);
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                isCacheAvailable = allowDownload && isCacheAvailable(activity, cacheItem.fileName);
                                if (isCacheAvailable)
                                    activity.audioCacheService.setItemFlag(fileUri, true);
                                else
                                    activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                result = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(result);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled and some entry changed.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Track-info dialog state. These fields are written to the saved-instance bundle and restored
     * in onCreate, so dialog 2 can be rebuilt with the same text and scroll position after
     * recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set when the track-info menu item is picked, and
     * cleared when results arrive, when the fetch is cancelled, or when the activity is destroyed.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL that isNewHtml compares against before a live-stream fetch; it is saved under
     * LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Shows exactly one of play and pause. Pause is shown only when playing is true and the
     * service holds this playlist. Example: if the service is playing another playlist, the play
     * button stays visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean thisPlaying = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(net.mivorio.dev260045.app408352.R.id.play);
        if (playButton != null) {
            if (thisPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(net.mivorio.dev260045.app408352.R.id.pause);
        if (pauseButton != null) {
            if (thisPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be the same
     * object, then stores the mode name under PLAYLIST_MODE; commit writes synchronously. The
     * toast appears only for a non-empty message, so the options-menu calls that pass null stay
     * silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist p = null;
        if (audioService != null)
            p = audioService.getPlaylist();
        if (p != null)
            p.shuffleMode = mode;

        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Repeat mode goes to the service through setRepeatMode and to the local playlist. It is
     * stored under REPEAT_MODE, with the same rule that a null message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Null or empty text shows nothing. The Toast is created on first use with empty text and
     * reused afterwards.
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
     * Second step of setting a sound, after write-settings access: stores the request and checks
     * the storage write permission. If the permission is held, the sound is set immediately. If a
     * rationale is due, a dialog explains it and its OK button requests the permission; otherwise
     * the permission is requested directly. The request code is the type, so
     * onRequestPermissionsResult can map codes 1 to 3 back to the sound type.
     */
    private void setMediaWithPermission(int type, final int position) {
        pendingPermissionRequest = type;
        pendingPermissionCode = position;

        int permission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String rationale = getString(net.mivorio.dev260045.app408352.R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Cancel, or any other button value, abandons the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = { "android.permission.WRITE_EXTERNAL_STORAGE" };
                                // Uses the stored type as the request code, which is the same
                                // value that was passed in as type.
                                ActivityCompat.requestPermissions(Radio78985.this, permissions, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog without pressing a button also abandons the request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                    }
                };
                showPermissionDialog(rationale, dialogListener, cancelListener);
            }
            else {
                String[] permissions = { "android.permission.WRITE_EXTERNAL_STORAGE" };
                ActivityCompat.requestPermissions(Radio78985.this, permissions, type);
            }
        }
        else {
            // With the permission already held, the pending values are used at once and then
            // reset; an unknown type does nothing but is still reset.
            switch (pendingPermissionRequest) {
                case 1: // Ringtone
                    setMediaAsType(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // Notification sound
                    setMediaAsType(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // Alarm sound
                    setMediaAsType(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Starts the playlist manager's LOAD action for this activity's JSON file, passing the maximum
     * age through unchanged. PlaylistManagerReceiver handles the PLAYLIST_LOADED broadcast by
     * adopting the manager's playlist, and the PLAYLIST_NOT_LOADED broadcast by requesting an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78985.PlaylistManager.action.LOAD", null, this,
                Radio78985_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78985_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener dialogListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(rationale)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Builds the controls and list, restores saved dialog and menu state, then obtains the
     * playlist either from resource arrays right away or through the playlist manager service,
     * whose answer arrives later by broadcast. Service binding and receiver registration are left
     * to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(net.mivorio.dev260045.app408352.R.string.Radio78985_activity_title);

        ViewStub stub = (ViewStub) findViewById(net.mivorio.dev260045.app408352.R.id.music_controls);
        // If the stub is present, the radio controls layout is inflated into it; a null inflate
        // result hides the stub.
        if (stub != null) {
            stub.setLayoutResource(net.mivorio.dev260045.app408352.R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id from
            // their own layout file and do not take one from the stub.
            stub.setInflatedId(View.NO_ID);
            Object result = stub.inflate();
            if (result == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is looked up only if not already cached, and each gets this activity as its
        // click listener.
        playButton = playButton == null ? (ImageButton) findViewById(net.mivorio.dev260045.app408352.R.id.play) : playButton;
        if (playButton != null)
            playButton.setOnClickListener(this);
        pauseButton = pauseButton == null ? (ImageButton) findViewById(net.mivorio.dev260045.app408352.R.id.pause) : pauseButton;
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        stopButton = stopButton == null ? (ImageButton) findViewById(net.mivorio.dev260045.app408352.R.id.stop) : stopButton;
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        // The layout must contain the recycler, since it is used without a null check here, in
        // playTrack and in the receivers.
        recyclerView = (RecyclerView) findViewById(net.mivorio.dev260045.app408352.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Local flag that, unlike the field, also becomes true when a track-info fetch was in
        // progress; it only affects the maximum age chosen below.
        boolean showingTrackInfo = false;

        if (accentColor == -1)
            accentColor = AppInfo.getAccentColor(this);

        // Restores the values written by onSaveInstanceState, under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfo = showingTrackInfo || pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is put back into the title view at once.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent fromIntent = getIntent();
        if (fromIntent != null) {
            // AutoPlayTrack selects a track to play once both the playlist and the service are
            // available; it is -1 when absent.
            autoPlayTrack = fromIntent.getIntExtra("AutoPlayTrack", -1);
            fromIntent.getBooleanExtra("fromNotification", false);
        }

        // When the manager is idle, expandable playlists are loaded through it and fixed ones are
        // built here. When it is busy, only the flags are recomputed, and an ongoing expansion
        // shows refresh progress, which is held back until the menu exists.
        pendingPlaylistUpdate = false;
        if (!Radio78985_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, net.mivorio.dev260045.app408352.R.array.Radio78985_track_types,
                    net.mivorio.dev260045.app408352.R.array.Radio78985_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = 0;
                // The age is 24 * 60 * 60 * 1000 = 86,400,000 ms normally, and 0 when a track-info
                // dialog is shown or its info is being fetched.
                if (!this.showingTrackInfo && !showingTrackInfo)
                    maxAge = 24 * 60 * 60 * 1000; // 24 hours
                loadPlaylist(maxAge);
            }
            else {
                // At this point playlist is still null and no service is bound yet, so
                // getShuffleMode falls through to SEQUENTIAL. The playlist id is the class name.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio78985/radio_playlist_408352_260045_78985";
                Playlist.PlaylistExpander tracksBuilder = builder.setTracks(this,
                        net.mivorio.dev260045.app408352.R.array.Radio78985_track_files,
                        net.mivorio.dev260045.app408352.R.array.Radio78985_track_titles,
                        net.mivorio.dev260045.app408352.R.array.Radio78985_track_descriptions,
                        net.mivorio.dev260045.app408352.R.array.Radio78985_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.playlistId = getClass().getName();
                playlist = tracksBuilder.build();
                updateAdapter();
            }
        }
        else {
            // Flags are recomputed only on a fresh start; after recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, net.mivorio.dev260045.app408352.R.array.Radio78985_track_types,
                        net.mivorio.dev260045.app408352.R.array.Radio78985_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio78985_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.show(this, (LinearLayout) findViewById(net.mivorio.dev260045.app408352.R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            initialRotation = display.getRotation();

        // -1 makes applyColorTheme take its colours from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Last step of setting a sound. It requires mounted external storage, a valid position, a
     * non-live item and, for ringtones only, a phone service; then it starts SetRingtoneService
     * with the item, the playlist folder and the type. Each failed check shows a long toast
     * instead, and the type name in those messages comes from getSoundTypeName.
     */
    private void setMediaAsType(int position, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position))
                    selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    if (!selectedItem.source.isLive()) {
                        // Notification and alarm sounds skip the phone check. Example: on a device
                        // with PHONE_TYPE_NONE, a ringtone request ends in the toast below.
                        boolean mayContinue = ringtoneType != RingtoneManager.TYPE_RINGTONE ||
                                hasPhoneService();
                        if (mayContinue) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                            Toast.makeText(this, net.mivorio.dev260045.app408352.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        String typeName = getSoundTypeName(ringtoneType);
                        String cannedMessage = getString(net.mivorio.dev260045.app408352.R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, cannedMessage, Toast.LENGTH_LONG).show();
                    }
                }
                else
                    Toast.makeText(this, net.mivorio.dev260045.app408352.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, net.mivorio.dev260045.app408352.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            String typeName = getSoundTypeName(ringtoneType);
            String cannedMessage = getString(net.mivorio.dev260045.app408352.R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, cannedMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Selects the track on the playlist and reads the item from the adapter. Only when both the
     * item and the service exist does it hand the playlist to the service and send the play action
     * with the track index. Nulling trackTitleView makes updatePlaybackUi set the title anew. If
     * the service is not bound yet, the same intent is used to bind, and onServiceConnected
     * refreshes the UI later.
     */
    private void playTrack(int trackIndex) {
        PlaylistAdapter adapter;
        AudioItem selectedItem = null;

        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        selectedItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    /**
     * statusText is kept even when the view is missing, so it is saved and restored with the
     * instance state.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        trackTitleView = trackTitleView == null ? (TextView) findViewById(net.mivorio.dev260045.app408352.R.id.track_title)
                : trackTitleView;
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Acts only when the service holds this playlist. With a track loaded, it sets the title if
     * the title view is not cached, shows the elapsed time (0:00 for -1) and restarts the progress
     * updater. Pending runs are removed before posting, so two chains never tick together. Without
     * a track the time reads 0:00.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                String currentTime = position != -1 ? TimeFormatter.format(position) : "0:00";
                setCurrentTimeText(currentTime);
                if (currentTimeView != null)
                    currentTimeView.removeCallbacks(progressUpdater);
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000);
            }
            else
                setCurrentTimeText("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The test behind most UI updates: true only when both a service and a playlist exist and
     * isSameAs holds between them.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(net.mivorio.dev260045.app408352.R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void startBlinking() {
        if (progressBlinker != null)
            progressBlinker.start();
    }

    /**
     * Stopping restores visibility because the blinker may have left the text hidden; nothing
     * happens until the time view has been looked up.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and the time text, looking up the seek bar again if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(net.mivorio.dev260045.app408352.R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Expands the refresh item's action view when the item exists. When it does not, the flag
     * records the request, and onCreateOptionsMenu calls back here once the item is found, which
     * clears the flag. Example: onCreate during an expansion sets the flag true; the menu build
     * then shows the progress and sets it false.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        refreshProgressVisible = refreshMenuItem == null;
    }

    /**
     * Also drops any deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshProgressVisible = false;
    }

    /**
     * newColor -1 takes the control colour from the toolbar theme's primary colour, and keeps the
     * previous colour when no theme attribute resolves; any other value is used directly.
     * toolbarTextColor then becomes the theme's tint for that colour, or the control colour when
     * there is no theme. The icons are tinted with SRC_IN and the title and time text are
     * recoloured.
     */
    private void applyColorTheme(int newColor) {
        if (newColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, net.mivorio.dev260045.app408352.R.attr.toolbar_theme);
            if (theme != 0)
                controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, theme));
        }
        else
            controlColor = newColor;

        toolbarTextColor = controlColor;
        int theme = ThemeUtils.resolveAttr(this, net.mivorio.dev260045.app408352.R.attr.toolbar_theme);
        if (theme != 0)
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.loadTheme(this, theme), controlColor);

        ImageView playIcon = (ImageView) findViewById(net.mivorio.dev260045.app408352.R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView) findViewById(net.mivorio.dev260045.app408352.R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        TextView titleText = (TextView) findViewById(net.mivorio.dev260045.app408352.R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(controlColor);

        TextView currentTimeText = (TextView) findViewById(net.mivorio.dev260045.app408352.R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(controlColor);

        ImageView stopIcon = (ImageView) findViewById(net.mivorio.dev260045.app408352.R.id.stop);
        if (stopIcon != null)
            stopIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Request code 50 is the system write-settings screen opened by showWriteSettingsDialog. On
     * return, if writing settings is now allowed and a request is still pending, the
     * storage-permission step continues; otherwise the pending request is dropped. The base class
     * is called for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionCode != -1)
                    setMediaWithPermission(pendingPermissionRequest, pendingPermissionCode);
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps the three RingtoneManager types to their display names, and throws
     * IllegalArgumentException for any other type; setMediaAsType is only ever called with these
     * three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = net.mivorio.dev260045.app408352.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = net.mivorio.dev260045.app408352.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = net.mivorio.dev260045.app408352.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    /**
     * Returns radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Context items carry the list position as item id and the action as group id. Group 6 opens
     * the track-info progress dialog, groups 1 to 3 set a sound, 4 shares, 11 to 13 and 19 drive
     * downloads, 14 and 15 play, and 16 to 18 pause, stop or reset progress. An item id of -1 and
     * unknown groups go to the base class, while a known group that does nothing still returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId == 6) {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.source.isLive();
                        // The item is stored for onPrepareDialog of dialog 3, which starts the
                        // fetch.
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            Intent intent;
            switch (groupId) {
                case 1:
                    // Sound requests first need write-settings access. Without it, a dialog leads
                    // to the system screen, and the storage-permission step runs after the return.
                    if (canSetRingtone) {
                        if (canWriteSettings())
                            setMediaWithPermission(1, position);
                        else
                            showWriteSettingsDialog(1, position);
                        return true;
                    }
                    break;
                case 2:
                    if (canSetNotificationSound) {
                        if (canWriteSettings())
                            setMediaWithPermission(2, position);
                        else
                            showWriteSettingsDialog(2, position);
                        return true;
                    }
                    break;
                case 3:
                    if (canSetAlarmSound) {
                        if (canWriteSettings())
                            setMediaWithPermission(3, position);
                        else
                            showWriteSettingsDialog(3, position);
                        return true;
                    }
                    break;
                case 4:
                    // The share text comes from describeTrack, with the app-name fallback when
                    // that text is empty. The share activity is started only when an item was
                    // found.
                    if (canShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String text = describeTrack(selectedItem);
                                String shareText = text.length() == 0
                                        ? getString(net.mivorio.dev260045.app408352.R.string.listening_to,
                                        AppInfo.getAppName(this, accentColor)) : text;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                                Toast.makeText(this, net.mivorio.dev260045.app408352.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, net.mivorio.dev260045.app408352.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        // Only downloadable, non-live items qualify.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
                            // Both id and the load intent's request code come from
                            // IdGenerator.next, so each PendingIntent gets its own request code
                            // and is not matched with an earlier one for the same service.
                            int id = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;

                            // This play intent, later wrapped in a PendingIntent, carries the
                            // track, the player type, the playlist id, the manager prefix, the
                            // title, and a PendingIntent for reloading the playlist file.
                            intent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY",
                                    null, this, AudioService.class);

                            intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", position);
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null)
                                intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", currentPlaylist.playlistId);

                            intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio78985_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                                intent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", title);

                            Intent loadIntent = Radio78985_PlaylistManager.createLoadIntent(this,
                                    "Radio78985_playlist.json");

                            intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent resultPendingIntent = PendingIntent.getService(this, id, intent, 0);

                            // With the cache service bound, the download is requested directly
                            // along with the play PendingIntent. Otherwise a DOWNLOAD intent
                            // carrying the URL, autoplay true and the same PendingIntent starts
                            // the service.
                            if (resultPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.url, false, true, resultPendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", selectedItem.url);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT",
                                            resultPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            // Reached only when getService returned null; the toast reports that
                            // the audio service could not be started.
                            Toast.makeText(this, net.mivorio.dev260045.app408352.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                case 12: // Download only
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
                            // Same direct call or intent fallback as download-and-play, but with
                            // autoplay false and no play intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.url);
                                return true;
                            }
                            intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 13: // Cancel download
                    // Cancelling needs the bound cache service; without it the case breaks and the
                    // final return true still consumes the item.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.url);
                            return true;
                        }
                    }
                    break;
                // Both groups play the chosen position, like a list click.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16: // Pause
                    // Pause, and stop below, act only when the position is the service's current
                    // track on this playlist.
                    if (audioService != null && playlist != null) {
                        boolean inPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = inPlaylist && playlist.isCurrent(position);
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        boolean inPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = inPlaylist && playlist.isCurrent(position);
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                case 18: // Reset progress
                    // Resetting the current track also rewinds the service. Any other track only
                    // has its saved cache progress set to 0, which needs the cache service. The
                    // list is redrawn when something changed.
                    if (audioService != null && playlist != null) {
                        boolean inPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = inPlaylist && playlist.isCurrent(position);
                        boolean isDirty = false;
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getFileAt(position), 0);
                            isDirty = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getFileAt(position), 0);
                            isDirty = true;
                        }
                        if (isDirty) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19: // Delete download
                    // Deletion uses the bound cache service when present, and a DELETE intent
                    // otherwise.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(selectedItem.url);
                                return true;
                            }
                            intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", selectedItem.url);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Reached when a handled case breaks without returning, so known groups always count
            // as consumed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Negative positions are ignored; any other position plays like groups 14 and 15.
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
     * Dispatches by view id. Play hands the playlist to the service and sends the play action for
     * the playlist's current index, or 0 without a playlist; pause and stop just send their
     * actions. Prev and next go to the service when it holds this playlist; otherwise they only
     * move the local playlist's current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == net.mivorio.dev260045.app408352.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    String action = audioService.getPlayAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", position);
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == net.mivorio.dev260045.app408352.R.id.pause) {
                if (audioService != null) {
                    String action = audioService.getPauseAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == net.mivorio.dev260045.app408352.R.id.stop) {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == net.mivorio.dev260045.app408352.R.id.prev) {
                if (isPlayingPlaylist()) {
                    String action = audioService.getPrevAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, net.mivorio.dev260045.app408352.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == net.mivorio.dev260045.app408352.R.id.next) {
                if (isPlayingPlaylist()) {
                    String action = audioService.getNextAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, net.mivorio.dev260045.app408352.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == net.mivorio.dev260045.app408352.R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE according to getShuffleMode, with a toast
                // for the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(net.mivorio.dev260045.app408352.R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(net.mivorio.dev260045.app408352.R.string.audio_shuffle_is_off));
            }
            else if (viewId == net.mivorio.dev260045.app408352.R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF. Example: ONE_TRACK becomes ALL_TRACKS with the repeating-all
                // toast.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(net.mivorio.dev260045.app408352.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(net.mivorio.dev260045.app408352.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(net.mivorio.dev260045.app408352.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(net.mivorio.dev260045.app408352.R.string.Radio78985_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Builds the long-press menu for a valid position, using the position as item id so
     * onContextItemSelected can find the track. The track-info item is added only for a non-null
     * item, and the ringtone item also needs a phone service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, net.mivorio.dev260045.app408352.R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(net.mivorio.dev260045.app408352.R.string.audio_context_menu_title);
            if (canSetRingtone) {
                if (hasPhoneService())
                    menu.add(1, position, 0, net.mivorio.dev260045.app408352.R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound)
                menu.add(2, position, 0, net.mivorio.dev260045.app408352.R.string.audio_context_menu_notification_sound);
            if (canSetAlarmSound)
                menu.add(3, position, 0, net.mivorio.dev260045.app408352.R.string.audio_context_menu_alarm_sound);
            if (canShare)
                menu.add(4, position, 0, net.mivorio.dev260045.app408352.R.string.audio_context_menu_share);
        }
    }

    /**
     * Dialog 2 is the track-info dialog. Its view is inflated once and kept in trackInfoView, so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position. Dialog 3
     * is an indeterminate progress dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(net.mivorio.dev260045.app408352.R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(net.mivorio.dev260045.app408352.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both end the shown state, so the dialog is not
                                // restored after recreation.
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(net.mivorio.dev260045.app408352.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch, and removeDialog
                        // discards the managed dialog so onCreateDialog builds it anew next time.
                        // Once showTrackInfo has cleared the task, a cancel does nothing here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            Radio78985.this.removeDialog(3);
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
     * Inflates the options menu, pins or removes the share item, and keeps the refresh item only
     * when needRefresh holds. A deferred refresh-progress request is replayed once the item is
     * known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(net.mivorio.dev260045.app408352.R.menu.radio_list_options_menu, menu);
        if (showShareItem) {
            MenuItem share = menu.findItem(net.mivorio.dev260045.app408352.R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(net.mivorio.dev260045.app408352.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(net.mivorio.dev260045.app408352.R.id.share);

        if (needRefresh) {
            refreshMenuItem = menu.findItem(net.mivorio.dev260045.app408352.R.id.refresh);
            if (refreshProgressVisible)
                showRefreshProgress();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(net.mivorio.dev260045.app408352.R.id.refresh);
        }

        // Finishes through the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * ok records whether the item was handled here. false passes the item on to the base class, as
     * happens for the shuffle items and for the repeat items when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok = true;

        switch (item.getItemId()) {
            case net.mivorio.dev260045.app408352.R.id.refresh:
                // The list position is saved before the expansion replaces the playlist, so
                // updateAdapter can scroll back to it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case net.mivorio.dev260045.app408352.R.id.share: {
                String text = "";
                // Share text prefers the service's now-playing text, unless it is the no_track
                // placeholder, followed by the current item's URL. Without a service track, it
                // describes the playlist's current item, and the app name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(net.mivorio.dev260045.app408352.R.string.no_track)))
                        text = getString(net.mivorio.dev260045.app408352.R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(net.mivorio.dev260045.app408352.R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            }
            case net.mivorio.dev260045.app408352.R.id.goto_current_track: {
                Toast.makeText(this, net.mivorio.dev260045.app408352.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case net.mivorio.dev260045.app408352.R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                ok = false;
                break;
            case net.mivorio.dev260045.app408352.R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                ok = false;
                break;
            case net.mivorio.dev260045.app408352.R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                    ok = false;
                break;
            case net.mivorio.dev260045.app408352.R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                    ok = false;
                break;
            case net.mivorio.dev260045.app408352.R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                    ok = false;
                break;
            case net.mivorio.dev260045.app408352.R.id.stop:
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent1 = new Intent(action, null, this, audioService.getClass());
                    startService(intent1);
                }
                break;
            default:
                ok = false;
                break;
        }

        return ok || super.onOptionsItemSelected(item);
    }

    /**
     * Sets the manager's current playlist to one built with the same folder, modes and id as in
     * onCreate but without tracks. It then starts EXPAND with the resource ids for files, titles,
     * descriptions and types, the JSON file name and a request to save afterwards. The progress is
     * hidden by the PLAYLIST_EXPANDED handler, by an ERROR_EXPANDING status, or by onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78985.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio78985_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio78985/radio_playlist_408352_260045_78985";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // getShuffleMode here carries the current shuffle choice into the new playlist.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.playlistId = getClass().getName();
        Radio78985_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID",
                net.mivorio.dev260045.app408352.R.array.Radio78985_track_files);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID",
                net.mivorio.dev260045.app408352.R.array.Radio78985_track_titles);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                net.mivorio.dev260045.app408352.R.array.Radio78985_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                net.mivorio.dev260045.app408352.R.array.Radio78985_track_types);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78985_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Settings.System.canWrite exists from M onward; earlier releases return true without a check.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        return result;
    }

    /**
     * A missing TelephonyManager counts as having a phone. PHONE_TYPE_NONE, as on a device without
     * telephony, returns false and hides the ringtone option.
     */
    private boolean hasPhoneService() {
        boolean hasService;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        hasService = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasService;
    }

    /**
     * First step of setting a sound when write-settings access is missing: stores the request, and
     * the OK button opens the system write-settings screen for this package with request code 50,
     * which onActivityResult resumes.
     */
    private void showWriteSettingsDialog(int requestType, int position) {
        pendingPermissionRequest = requestType;
        pendingPermissionCode = position;
        String rationale = getString(net.mivorio.dev260045.app408352.R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
            }
        };
        showPermissionDialog(rationale, dialogListener, cancelListener);
    }

    /**
     * Request codes 1 to 3 are the sound types from setMediaWithPermission. Only a first result of
     * PERMISSION_GRANTED sets the sound, using the stored position. The pending values are cleared
     * afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setMediaAsType(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setMediaAsType(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setMediaAsType(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shows the ad in the content layout again after a delayed ad load, as onCreate does.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.show(this, (LinearLayout) findViewById(net.mivorio.dev260045.app408352.R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The content layout is audio_main, supplied through the base class hook.
     */
    @Override
    protected void setContentView() {
        setContentView(net.mivorio.dev260045.app408352.R.layout.audio_main);
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListState();

        configChanging = false;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
     * player state name and current index, in the activity's private preferences; updateAdapter
     * scrolls back to listIndex. Nothing is saved before layoutManager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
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
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, status and menu flags that onCreate reads back under the same keys. The
     * dialog's scroll position is captured only while the dialog is shown; otherwise no scroll
     * value is written, and it restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(net.mivorio.dev260045.app408352.R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * When the activity comes back from the stopped state, an expandable playlist is refreshed
     * according to the manager's status. EXPANDED leads to a new expansion and SAVED to a reload
     * with a 24-hour maximum age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio78985_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000);
        }
    }

    /**
     * Places the activity's playlist as the manager's current playlist before starting the SAVE
     * action for the same JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app408352.Radio78985.PlaylistManager.action.SAVE",
                null, this, Radio78985_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78985_playlist.json");
        Radio78985_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reads the player type, binds the playback service with a START action unless it is bound or
     * a bind was already requested, registers the three local receivers, and refreshes the
     * controls. audioService survives onStop, so this refresh can use the earlier reference until
     * the new connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app408352.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
            bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter1 = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
            intentFilter1.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
            intentFilter1.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter1);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app408352.Radio78985.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78985.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78985.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78985.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels cache work, unbinds, unregisters the receivers, stops the blinker with the time text
     * left visible, removes pending progress updates from both views, drops the cached views and
     * hides refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio78985_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playlistServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        if (progressBlinker != null)
            progressBlinker.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * The info fetch is cancelled and the service reference dropped before the base class
     * teardown.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Fills the track-info dialog each time it is shown, and for dialog 3 starts the info fetch.
     * Each optional section (artist, album, year, stream stats, description) hides its heading,
     * line and text when its value is null or empty, and otherwise shows them with the text.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app408352.R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to the track_has_no_title string.
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(net.mivorio.dev260045.app408352.R.string.track_has_no_title);
                    textView.setText(text);
                }

                View artistHeader = trackInfoView.findViewById(net.mivorio.dev260045.app408352.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(net.mivorio.dev260045.app408352.R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app408352.R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artistHeader != null)
                        artistHeader.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else {
                    if (artistHeader != null)
                        artistHeader.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeader = trackInfoView.findViewById(net.mivorio.dev260045.app408352.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(net.mivorio.dev260045.app408352.R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app408352.R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (albumHeader != null)
                        albumHeader.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (albumHeader != null)
                        albumHeader.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeader = trackInfoView.findViewById(net.mivorio.dev260045.app408352.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(net.mivorio.dev260045.app408352.R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app408352.R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (yearHeader != null)
                        yearHeader.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (yearHeader != null)
                        yearHeader.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeader = trackInfoView.findViewById(net.mivorio.dev260045.app408352.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(net.mivorio.dev260045.app408352.R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app408352.R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (shoutcastHeader != null)
                        shoutcastHeader.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (shoutcastHeader != null)
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeader = trackInfoView.findViewById(net.mivorio.dev260045.app408352.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(net.mivorio.dev260045.app408352.R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app408352.R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (descriptionHeader != null)
                        descriptionHeader.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (descriptionHeader != null)
                        descriptionHeader.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(net.mivorio.dev260045.app408352.R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is applied in a posted runnable so it runs after layout;
                            // it is restored only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Chooses the fetch by item kind. Live streams use StreamInfoTask2 unless the URL
            // equals lastBadHtml, in which case empty info is shown at once. Assets are read
            // through an AssetFileDescriptor, and everything else goes to StreamInfoTask. A null
            // item posts an error runnable.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (isNewHtml(item.url)) {
                        pendingTrackItem = item;
                        StreamInfoTask2.ResultCallback trackInfoListener = new Radio78985StreamInfoCallback(this, item);

                        StreamInfoTask2 task = new StreamInfoTask2(trackInfoListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                pendingTrackItem = item;
                TrackInfoListener trackInfoListener = new Radio78985TagInfoListener(this, item);

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                    trackInfoTask = task;
                    try {
                        String uri = item.url;
                        String folder = playlist.folder;
                        // The asset path is the folder, a slash and the url when the folder is
                        // non-empty, and the url alone otherwise. Example: folder F and url a.mp3
                        // open F/a.mp3.
                        String asset = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(asset)});
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the fetch state is cleared and a
                        // blank-info runnable is posted.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Radio78985BlankTrackInfoRunnable(this, item));
                        }
                    }
                    return;
                }

                StreamInfoTask task = new StreamInfoTask(trackInfoListener);
                trackInfoTask = task;
                task.execute(new String[]{item.url});
                return;
            }

            if (handler != null) {
                handler.post(new Radio78985TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * A swatch colour of -1 leaves the controls' background alone. The text colour is always
     * applied, and -1 makes applyColorTheme fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(net.mivorio.dev260045.app408352.R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(this.swatchColor);
        }
        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Last text put into the title view. It is saved as StatusText and compared with the no_track
     * string by the service receiver.
     */
    private String statusText;

    /**
     * Shared preferences file holding the shuffle and repeat choices, separate from the
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The shuffle mode comes from the local playlist if there is one, then from the service, and
     * otherwise is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service's playlist equals the activity's current one, the index transfer
                // is skipped. If it does not, it must be the same playlist as newPlaylist;
                // otherwise the method returns without touching the service.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service's index is trusted only while it points at the service's current
                    // item. Otherwise the current item is looked up in newPlaylist, first as an
                    // item and then by URL. Example: index -1 with the current item's URL at
                    // position 5 of newPlaylist selects 5; an index that is not valid leaves
                    // newPlaylist unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameItems(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUrl(currentItem.url);
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied whenever the service had a playlist.
                newPlaylist.playerState = audioService.getState();
            }
            // Unless the early return was taken, the service ends up holding newPlaylist whenever
            // both are non-null.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actualAction = intent.getAction();
            if ("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals(actualAction)) {
            }
            else if ("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(actualAction)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces the
     * activity's playlist while keeping the repeat and shuffle modes, and is synced into the
     * service and shown. A failed load triggers an expansion, and an expansion error hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean wasPlaying;
            String actualAction = intent.getAction();
            if ("net.mivorio.dev260045.app408352.Radio78985.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actualAction)) {
                // wasPlaying is true when the service has no playlist or holds the same one as
                // before. Example: a fresh service with no playlist still receives the new
                // playlist below.
                wasPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Repeat mode is kept from the current playlist on every load, and shuffle comes from
                // getShuffleMode.
                Playlist.RepeatMode previousRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
                Playlist aPlaylist = Radio78985_PlaylistManager.getCurrentPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    // After a load the playlist is saved back; the expansion branch skips this
                    // step because its request already asked the manager to save.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // Restores the blinking once the service is known to be paused on the new
                    // playlist.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("net.mivorio.dev260045.app408352.Radio78985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actualAction)) {
                // A playlist that could not be loaded is built by expansion instead.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app408352.Radio78985.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actualAction)) {
                wasPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode previousRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();

                Playlist aPlaylist = Radio78985_PlaylistManager.getCurrentPlaylist();

                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    syncServicePlaylist(playlist);

                    updateAdapter();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The progress is hidden even if no playlist was available.
                hideRefreshProgress();
            }
            else if ("net.mivorio.dev260045.app408352.Radio78985.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actualAction)) {
            }
            else if ("net.mivorio.dev260045.app408352.Radio78985.PlaylistManager.broadcast.ERROR".equals(actualAction)) {
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING has a visible effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts in the controls, but only while the service holds this playlist;
     * any other broadcast is dropped before its action is examined.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;

            if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, since valueOf rejects
                // anything else.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows pause, stops blinking and zeroes the progress. Stopped
                    // resets the progress, shows play and clears the title unless it is the
                    // no_track text. Playing refreshes the UI, and Paused shows play and starts
                    // blinking.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(net.mivorio.dev260045.app408352.R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updatePlaybackUi();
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
                // Any state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // Position updates default to 0 when the extra is missing.
            if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty one is blanked when the
                // service is stopped and the title is not already no_track. Example: a title
                // broadcast arriving after a stop clears the title.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(net.mivorio.dev260045.app408352.R.string.no_track)))
                        nowPlaying = "";
                } else {
                    nowPlaying = getString(net.mivorio.dev260045.app408352.R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // Only the ERROR action reaches this branch. Its message, when present, replaces the
            // title; TRACK_CHANGED is ignored.
            if (!"net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use and swapping its
     * playlist afterwards, and scrolls to the saved row. Once both the playlist and the service
     * exist, it then handles a deferred auto-play or playlist update.
     */
    private void updateAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    net.mivorio.dev260045.app408352.R.layout.audio_list_row_radio78985));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Reads the row saved by saveListState from the same activity preferences, or 0 when none
        // was stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null) {
            if (audioService != null) {
                // An auto-play request starts only if the service is stopped, or is paused on
                // another playlist. The request is consumed either way, so it never fires later.
                if (autoPlayTrack >= 0) {
                    boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (pendingPlaylistUpdate) {
                    // A pending update plays the first track under the same condition as
                    // auto-play. The flag is cleared right after either branch, and the early
                    // return leaves both values untouched when neither is set.
                    boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                        playTrack(0);
                    }
                }
                else {
                    return;
                }
                pendingPlaylistUpdate = false;
            }
        }
    }
}
