/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * optional help from an AudioCacheService for downloaded copies of tracks. The playlist is either
 * built at once from resource arrays or loaded, expanded and saved as a JSON file by
 * Radio78950_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. Playback changes arrive as local broadcasts to AudioServiceReceiver,
 * which updates the play/pause buttons, seek bar, elapsed time and a blinking time display while
 * paused. Each row's context menu offers track info (fetched in the background behind a progress
 * dialog), setting the track as a ringtone, notification or alarm sound after permission steps,
 * sharing, and cache actions. Receivers and the service binding are set up in onStart and released
 * in onStop, and a track index passed in the launch intent is played once both a playlist and a
 * connected service are present.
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

public class Radio78950 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean            enabled       = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached for the "material" key.
     */
    private static ParentChecker      parentResolver = new ParentChecker();

    /**
     * Background pass that brings each playlist item's cache record in line with the current cache
     * settings, the files on disk and what the audio service is playing, returning a Boolean that
     * says whether any record changed so onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist, services and list view the pass reads; doInBackground
         * dereferences it with no null check, so it must be assigned before execute is called.
         */
        Radio78950 owner;

        @Override
        protected Object doInBackground(Object... params)
        {
            // Fix up cache state in playlist as needed
            boolean    changed = false;
            Playlist    curr    = owner.playlist;
            // Both a playlist and a connected cache service are needed; with either missing no
            // record is touched and the task returns false, so the list is not redrawn.
            if (curr != null && owner.cacheService != null)
            {
                // Both settings are read once per run so every item in this pass is judged by the
                // same policy even if the user changes it meanwhile.
                boolean             keepCache = CacheSettings.isCacheEnabled();
                boolean             autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a connected audio service the pass also knows which item is current and can
                // mark it PLAYING, STREAMING or PAUSED; without one only the keep-file and
                // downloaded-state checks below run.
                if (owner.audioService != null)
                {
                    // isActive is true only when the service is playing this activity's list; when
                    // it is false the current-track branch further down is skipped whatever
                    // isCurrent holds, because that branch requires both.
                    boolean     isActive = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem   curtrack = isActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int         count = owner.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        // Checked before every item so cancel(true) from onStop ends the loop
                        // early; a cancelled AsyncTask does not run onPostExecute, so a partial
                        // result is never applied to the list.
                        if (isCancelled())
                            break;

                        AudioItem item = owner.playlist.itemAt(i);
                        if (item == null)
                            continue;
                        String      url = item.url;
                        boolean     isCurrent = item.matches(curtrack);
                        // Only items the cache service reports as downloaded go through the two
                        // levels below; items without a download still reach the current-track
                        // check at the end of the loop.
                        if (owner.cacheService.isDownloaded(url))
                        {
                            // Level 1, Check "keep file" status
                            CacheItem   cached = owner.cacheService.getItem(url);
                            if (cached.cached)
                            {
                                // Keep the file. Make sure it's still there
                                boolean     exists = keepCache && owner.isCacheAvailable(cached.fileName);
                                // exists needs both the keep-cache policy and a file on disk, so
                                // turning caching off in settings clears the keep flag even when
                                // the file is still present.
                                if (!exists)
                                {
                                    // File's gone, so not downloaded any more
                                    owner.cacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                            else
                            {
                                // Example: a DOWNLOADED item with caching enabled and its file
                                // present is switched to keep-local; with caching off or the file
                                // missing its status drops to NONE. Either way the row changed and
                                // must be redrawn.
                                if (cached.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Not keeping file. If cache policy is to keep some files, don't delete this file, but change its type to keep
                                    boolean shouldKeep = keepCache && owner.isCacheAvailable(cached.fileName);
                                    if (shouldKeep)
                                    {
                                        // Reset item flag to keep local (and don't delete the file)
                                        owner.cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            // Level 2, auto-download enabled?
                            CacheItem.CacheState state = cached.state;
                            // Reads the state captured before the Level 1 updates, so an item just
                            // set to NONE above is still judged here by its old state in this
                            // pass.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                // Auto-download enabled, and this item's status is queued. Download now unless not cacheable
                                if (item.isCacheable() && !item.source.isStream())
                                    owner.cacheService.startDownload(item.url);
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // Song is still in playing or streaming state.
                                if (!isActive || !isCurrent)
                                {
                                    // Playlist no longer active, or song is no longer current. Change state to STOPPED instead
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // This block is exclusive with the STOPPED demotion above, since that one
                        // needs the list inactive or the item not current. The item the service is
                        // on gets STREAMING or PLAYING depending on the service mode, or PAUSED;
                        // in any other service state its record is left as it is.
                        if (isActive && isCurrent)
                        {
                            // This is current track
                            if (owner.audioService.isPlaying())
                            {
                                if (owner.audioService.isStreaming())
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                else
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (owner.audioService.isPaused())
                            {
                                owner.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Same Level 1 reconciliation as above for when no audio service is connected,
                    // without Level 2 or the current-track update, since no playback state is
                    // known.
                    int         count = owner.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = owner.playlist.itemAt(i);
                        if (item == null)
                            continue;
                        String      url = item.url;
                        if (owner.cacheService.isDownloaded(url))
                        {
                            // Level 1, Check "keep file" status
                            CacheItem   cached = owner.cacheService.getItem(url);
                            if (cached.cached)
                            {
                                // Keep the file. Make sure it's still there
                                boolean     exists = keepCache && owner.isCacheAvailable(cached.fileName);
                                if (!exists)
                                {
                                    // File's gone, so not downloaded any more
                                    owner.cacheService.setItemFlag(url, false);
                                    changed = true;
                                }

                            }
                            else
                            {
                                if (cached.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Not keeping file. If cache policy is to keep some files, don't delete this file, but change its type to keep
                                    boolean shouldKeep = keepCache && owner.isCacheAvailable(cached.fileName);
                                    if (shouldKeep)
                                    {
                                        // Reset item flag to keep local (and don't delete the file)
                                        owner.cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService    service = owner.cacheService;
            }

            // Boxed so the AsyncTask's Object result can carry it to onPostExecute, which casts it
            // back to Boolean.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean     changed = (Boolean) result;
            // Redraws only when the pass changed at least one record and the list view still
            // exists; an adapter that is not yet attached is skipped.
            if (!isCancelled())
            {
                if (changed && owner.playlistView != null)
                {
                    // Update adapter
                    RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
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
     * Applies playback broadcasts from the audio service to the controls of this screen; every
     * broadcast is ignored while the service is playing a list other than this activity's, so
     * another screen's playback never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String      action = intent.getAction();

            if (!isPlayingPlaylist())
            {
                // Not ours, so skip it
                return;
            }

            // The state arrives as a PlaybackState constant name; Enum.valueOf throws for a null
            // or unknown name, so the sender must always include a valid constant name.
            if ("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED".equals(action))
            {
                String          stateStr = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState        state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state)
                {
                    case Stopped:
                    {
                        // The seek bar reference is looked up lazily because onStop clears it; a
                        // layout without a seek bar leaves it null and only the time text is
                        // reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        // false shows the play button and hides the pause button; see
                        // updatePlayPauseButtons.
                        updatePlayPauseButtons(false);
                        // The blink timer may have left the time hidden on its last tick, so
                        // stopping it is always followed by forcing the time view visible.
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it shows something other than the
                        // no_track text, so a "no track" message stays on screen after stopping.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }

                    case Paused:
                    {
                        // A paused service keeps the play button visible and starts the blink
                        // timer, which toggles the elapsed time on and off until another state
                        // stops it.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    }

                    case Playing:
                    {
                        // Refreshes title, time and position polling from the service before the
                        // buttons are set; updatePlaybackUi restarts the one-second progress
                        // updater while playing.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Preparing:
                    {
                        // Preparing shows the now-playing text and the pause button while the
                        // track loads, and resets position display to zero since the new track has
                        // not started yet.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }

                    default:
                        break;
                }

                // Update cache display
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            if ("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED".equals(action))
            {
                // The same position value drives the seek bar progress and the formatted time, so
                // the seek bar range and TimeFormatter must use the unit the service sends;
                // layouts without a seek bar still get the time text.
                if (seekBar != null)
                {
                    int         seekPos = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
                else
                {
                    // No seekbar in this activity
                    int         seekPos = intent.getIntExtra("net.mivorio.dev260045.app408352.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
                return;
            }

            if ("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String      nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty text arriving while the
                // service is stopped is replaced by an empty title, matching the Stopped case,
                // unless the title already reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlaying = "";
                setTrackTitle(nowPlaying);
                return;
            }

            if ("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }

            if ("net.mivorio.dev260045.app408352.broadcast.ERROR".equals(action))
            {
                // A null message leaves the current title untouched; otherwise the error text
                // takes the title's place and is also kept in statusText.
                String          errorMsg = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                    setTrackTitle(errorMsg);
                return;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String      action = intent.getAction();

            if ("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Not much to do here for now
                return;
            }

            if ("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR".equals(action))
            {
                return;
            }
        }
    }

    /**
     * Takes the playlist manager's results: loaded and expanded lists replace the activity's list,
     * a failed load falls back to expanding, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String      action = intent.getAction();

            if ("net.mivorio.dev260045.app408352.Radio78950.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old list: true when the service has no list or is on the list being replaced,
                // which means the new list should become the service's list too.
                boolean         replacePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Repeat is carried over from the current list, while the shuffle order comes from
                // getPlaylistOrder.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Read before playlist changes because getPlaylistOrder falls back to the current
                // playlist's shuffle mode when no order is saved in preferences.
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist        newList = Radio78950_PlaylistManager.getCurrentPlaylist();
                // A missing list from the manager leaves everything as it was; the broadcast is
                // then dropped.
                if (newList != null)
                {
                    // The manager's list arrives with its own repeat and shuffle modes, so the
                    // values captured above are written over them to keep the user's choice across
                    // a reload.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Step 1: Reconcile playlist and service to get track details into new playlist
                    reconcilePlaylist(playlist);

                    // Step 2: Finish loading playlist into app
                    refreshPlaylist();

                    // Finally, save resolved playlist
                    savePlaylist();

                    // Step 3. If we settled on this new list, make it the service list again so it's a consistent list
                    if (replacePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Step 4: Update UI
                    updatePlaybackUi();

                    // After a load, a paused service leaves the time display blinking.
                    if (audioService != null && isPlayingPlaylist())
                    {
                        // Only Paused needs action here; the play/pause buttons were already set
                        // by updatePlaybackUi, and a fresh load does not start the blink timer on
                        // its own.
                        switch (audioService.getPlaybackState())
                        {
                            case Paused:
                            {
                                if (blinkTimer != null)
                                    blinkTimer.start();
                                break;
                            }
                        }
                    }
                }

                return;
            }

            // A load that produced no usable list falls back to building the list from the
            // resource arrays; the result comes back as PLAYLIST_EXPANDED.
            if ("net.mivorio.dev260045.app408352.Radio78950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            // Same hand-over as PLAYLIST_LOADED but without savePlaylist, since the expand request
            // asks the manager to save after expanding, and without updatePlaybackUi; the refresh
            // spinner is stopped even when no list came back.
            if ("net.mivorio.dev260045.app408352.Radio78950.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean         replacePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist        newList = Radio78950_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Step 1: Reconcile playlist and service to get track details into new playlist
                    reconcilePlaylist(playlist);

                    // Step 2: Finish loading playlist into app
                    refreshPlaylist();

                    // Step 3. If we settled on this new list, make it the service list again so it's a consistent list
                    if (replacePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            if ("net.mivorio.dev260045.app408352.Radio78950.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do yet here
                return;
            }

            if ("net.mivorio.dev260045.app408352.Radio78950.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status is sent as a PlaylistStatus constant name, parsed with valueOf; only
                // an expansion error affects this screen, by stopping the spinner that
                // expandPlaylist started.
                String          statusStr = intent.getStringExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    PlaylistStatus    status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
                return;
            }
        }
    }

    /**
     * -1 means no value chosen yet; onCreate replaces it with AppInfo.getAppNameResId, and the
     * value is passed to AppInfo.appName when share text falls back to the app name.
     */
    int                                         themeColor = -1;

    private AudioServiceReceiver                audioServiceReceiver;
    private PlaylistManagerReceiver             playlistReceiver;
    private SetRingtoneReceiver                 ringtoneReceiver;

    private int                                 controlsColor;

    /**
     * Together with permissionItemIndex, remembers which set-as-sound action (1, 2 or 3) and which
     * row are waiting on permission dialogs or the system settings screen; -1 means nothing is
     * pending, and every outcome of the permission flow resets both.
     */
    private int                                 permissionRequestCode = -1;
    private int                                 permissionItemIndex = -1;
    private LocalBroadcastManager               broadcastManager;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType                          playerMode = PlayerType.STREAM;
    /**
     * serviceBound is true between onServiceConnected and the unbind in onStop; serviceStarting
     * marks a bindService call still waiting for its connection so onStart and playTrack do not
     * bind twice.
     */
    private boolean                             serviceBound = false;
    private boolean                             serviceStarting = false;
    private AudioService                        audioService;
    private ServiceConnection                   playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds the service through a reference that may return null, so every use
            // of audioService below checks it first.
            ServiceBinder   binder = (ServiceBinder) service;
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;

            // Runs before the playlist hand-over below, so it reflects the service's state as
            // found on connect; it does nothing until the service's list matches this one.
            updatePlaybackUi();

            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                // Paused -- enable timer
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // Reconciles the two lists: a non-empty service list that matches this one replaces
            // the activity's list object so both share one current index, an empty or missing
            // service list is given this activity's list, and a different non-empty service list
            // is left untouched.
            if (playlist != null && audioService != null)
            {
                Playlist        audiolist = audioService.getPlaylist();
                if (audiolist != null && audiolist.size() != 0)
                {
                    // If playlists match, use the service's playlist
                    if (playlist.matches(audiolist))
                    {
                        playlist = audiolist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Update list UI
                        PlaylistAdapter    adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audiolist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Jump to pending track now
                if (pendingAutoPlayIndex >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
                        playTrack(pendingAutoPlayIndex);

                    pendingAutoPlayIndex = -1;
                    pendingAutoPlay = false;
                    return;
                }
                // Starts from the first row when autoplay was requested without a specific track,
                // under the same one-shot rule.
                if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Content view of the track info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View                                trackInfoView;
    /**
     * The trackInfo fields hold what the track info dialog shows and are saved and restored with
     * the instance state so the dialog can be rebuilt after recreation; pendingItem and
     * pendingTask track the row whose info is being fetched and the fetch itself.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Compared by isNewTrackUrl and carried across recreation in the saved state; declared
     * volatile so a write from another thread is seen by the main thread.
     */
    volatile String lastUrl;
    boolean                                     showingTrackInfo;
    /**
     * True when the track resource arrays need expanding through the playlist manager. It decides
     * between a manager load and a direct build in onCreate, whether onStop saves the list, and
     * whether onRestart refreshes it.
     */
    private boolean                             playlistExpandable;

    private boolean                             pendingAutoPlay;
    /**
     * Row index from the launch intent's "AutoPlayTrack" extra; -1 means no track was requested.
     * It is consumed by onServiceConnected or refreshPlaylist, whichever finds both a list and a
     * service first.
     */
    private int                                 pendingAutoPlayIndex = -1;
    /**
     * Set when the activity is about to be recreated for a configuration change and cleared again
     * in onPause.
     */
    private boolean                             retainingInstance;

    /**
     * Mirror of the title text set through setTrackTitle, kept even when no title view exists; it
     * is compared with the no_track string and saved in the instance state.
     */
    private String                              statusText;

    protected RecyclerView                      playlistView;
    protected LinearLayoutManager               layoutManager;

    private boolean                             cacheBound;
    private AudioCacheService                   cacheService;
    /**
     * Connection to the cache service; on connect it selects the cache data file and loads this
     * activity's cache file into the service.
     */
    private ServiceConnection                   cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder   binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.reference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadFile("Radio78950_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // The loader belongs to the connection that just dropped, so it is discarded with it.
            pendingLoader = null;
        }
    };
    /**
     * Running cache sync pass, cancelled and dropped in onStop.
     */
    private CacheSyncTask               cacheTask;
    private CacheLoader                 pendingLoader;

    private MenuItem                            refreshItem;
    /**
     * progressWhenReady records a refresh spinner requested before the menu item existed, so
     * onCreateOptionsMenu can start it later; refreshNeeded decides whether the refresh item stays
     * in the menu at all.
     */
    private boolean                             progressWhenReady;
    private boolean                             refreshNeeded;
    private Playlist                            playlist;
    private ImageButton                         playButton;
    private ImageButton                         pauseButton;
    private ImageButton                         stopButton;
    private SeekBar                             seekBar;
    private Toast               toast = null;

    /**
     * Both colors are overwritten by applyThemeColor, which onCreate calls with -1 and
     * onToolbarSwatchReady with the toolbar's content color.
     */
    private int                 accentColor = -536870913;
    private int                 tintedColor = -536870913;

    // True when the blinking time display is currently hidden
    private boolean             timeHidden = false;

    /**
     * Each tick flips the elapsed time between visible and invisible, giving the blinking time
     * shown while paused; timeHidden records which of the two was applied last.
     */
    private BlinkTimer          blinkTimer = new BlinkTimer(new Runnable()
        {
            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    if (timeHidden)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    timeHidden = !timeHidden;
                }
            }
        });

    /**
     * Builds the share text for a row. Example: title "Song", artist "Band", empty album, year
     * "1999" gives "Song (Band, 1999)", and a shareable item adds a space and its URL. An item
     * with no title falls back to its URL alone, and the result is always passed through the
     * listening_to format string.
     */
    private String describeTrack(AudioItem item)
    {
        String      trackName = "";
        if (item != null)
        {
            String      title = item.title;
            if (title != null && title.length() > 0)
            {
                String      artist = item.artist;
                String      album = item.album;
                String      year = item.year;

                boolean     showArtist = artist != null && artist.length() > 0;
                boolean     showAlbum = album != null && album.length() > 0;
                boolean     showYear = year != null && year.length() > 0;
                if (showArtist || showAlbum || showYear)
                {
                    // Build description string
                    String      extra = "";
                    if (showArtist)
                    {
                        extra += artist;
                        if (showAlbum)
                            extra += ", " + album;
                        if (showYear)
                            extra += ", " + year;
                    }
                    else if (showAlbum)
                    {
                        extra += album;
                        if (showYear)
                            extra += ", " + year;
                    }
                    else if (showYear)
                    {
                        extra += year;
                    }
                    title += " (" + extra + ")";
                }
                trackName = title;
                if (item.isShareable())
                {
                    // Add URL as well
                    if (trackName.length() > 0)
                        trackName += " ";
                    trackName += item.url;
                }
            }
            else if (item.url != null && item.url.length() > 0)
            {
                trackName += item.url;
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Preferences shared under a fixed file name, holding the saved shuffle order
     * ("PLAYLIST_MODE") and repeat mode ("REPEAT_MODE"); distinct from the per-activity
     * preferences used for the list position.
     */
    private SharedPreferences   getAudioPreferences()
    {
        SharedPreferences   shared = getSharedPreferences("net.mivorio.dev260045.app408352.AudioActivity", Context.MODE_PRIVATE);
        return shared;
    }

    /**
     * The saved preference wins; with none saved the order comes from the activity's playlist,
     * then from the service, then defaults to SEQUENTIAL. valueOf throws if the stored string is
     * not a ShuffleMode constant name, so only names written by setPlaylistOrder should be stored.
     */
    private Playlist.ShuffleMode getPlaylistOrder()
    {
        String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the order to the activity's list and to the service's list, which may be the same
     * object, then persists it. commit writes synchronously, so the next getPlaylistOrder call
     * already sees the new value.
     */
    private void                setPlaylistOrder(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist            audiolist = audioService != null ? audioService.getPlaylist() : null;
        if (audiolist != null)
            audiolist.shuffleMode = mode;

        SharedPreferences   shared = getAudioPreferences();
        if (shared != null)
        {
            SharedPreferences.Editor    editor = shared.edit();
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
     * Unlike shuffle order, the repeat mode reaches the service through its own setter rather than
     * its playlist field; the stored value is only written here.
     */
    private void                setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences   shared = getAudioPreferences();
        if (shared != null)
        {
            SharedPreferences.Editor    editor = shared.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void                savePlaybackState()
    {
        // Save playlist state
        if (layoutManager == null)
            return;

        // First fully visible row; NO_POSITION, as with an empty list or no row completely on
        // screen, is stored as 0 so refreshPlaylist scrolls to the top.
        int                 index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION)
            index = 0;

        // getPreferences is private to this activity, separate from getAudioPreferences; the
        // stored listIndex is read back by refreshPlaylist.
        SharedPreferences   shared = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor    editor = shared != null ? shared.edit() : null;
        if (editor != null)
        {
            editor.putInt("listIndex", index);
            if (playlist != null)
            {
                editor.putString("playerState", playlist.playerState.name());
                editor.putInt("currentTrack", playlist.currentIndex());
            }
            editor.commit();
        }
    }

    /**
     * True only when the service is connected, a playlist exists and the service's list matches
     * it. Receivers, UI updates and the prev/next buttons use it to decide whether the service is
     * playing this screen's list.
     */
    private boolean             isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android M the write-settings permission is granted at install, so the check only runs
     * on M and later, where Settings.System.canWrite reports the user's choice.
     */
    private boolean             canWriteSettings()
    {
        boolean     canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (!Settings.System.canWrite(Radio78950.this))
                canWrite = false;
        return canWrite;
    }

    /**
     * A device with no TelephonyManager is treated as having telephony; PHONE_TYPE_NONE, as on
     * devices without a phone radio, returns false, which hides the ringtone option and blocks
     * setting a ringtone.
     */
    private boolean             hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null)
            return true;
        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Requires a connected cache service and a non-empty file name before asking the file system;
     * the path comes from the service's getCachePath.
     */
    private boolean             isCacheAvailable(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Hands a freshly loaded list to the service while keeping the current track. Example: the
     * service's list is on index 2 playing track X, and X sits at index 5 of the new list, so the
     * new list's current index becomes 5, found by item and then by URL. A service list that
     * matches neither the activity's list nor the new one is kept and the method returns before
     * the hand-over.
     */
    private void                reconcilePlaylist(Playlist newList)
    {
        if (audioService == null || newList == null)
            return;

        Playlist        audiolist = audioService.getPlaylist();
        if (audiolist != null)
        {
            // When equals reports the service's list as the activity's current one, its index is
            // not searched; only the player state is copied below.
            if (!audiolist.equals(playlist))
            {
                if (!audiolist.matches(newList))
                    return;

                // Playlist found. Set current index based on current track
                int         index = audiolist.currentIndex();
                // Reuses the service list's index only when that row is the track the service has;
                // otherwise the track is searched in the new list, and an index that ends up -1 is
                // rejected by isValidIndex.
                if (index == -1 || !AudioItem.isSameTrack(audiolist.itemAt(index), audioService.getCurrentItem()))
                {
                    // No current index, or current playlist index does not match current track.
                    // Find current playing track in new list
                    AudioItem  item = audioService.getCurrentItem();
                    if (item != null)
                    {
                        index = newList.indexOf(item);
                        if (index == -1)
                            index = newList.indexOfUrl(item.url);
                    }
                    else
                    {
                        index = -1;
                    }
                }
                if (newList.isValidIndex(index))
                    newList.setCurrentIndex(index);
            }
            // Copied whenever the service has a list, so the new list records whether playback was
            // stopped, paused or playing.
            newList.playerState = audioService.getPlaybackState();
        }

        // Start using new playlist now
        audioService.setPlaylist(newList);
        audioService.playerType = 3;
    }

    /**
     * Asks the playlist manager to load the saved playlist JSON file, passing a maximum age in
     * milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass
     * 24*3600*1000 = 86,400,000 ms (one day) or 0.
     */
    private void                loadPlaylist(long maxAgeMillis)
    {
        Intent          intent = new Intent("net.mivorio.dev260045.app408352.Radio78950.PlaylistManager.action.LOAD", null, Radio78950.this, Radio78950_PlaylistManager.class);

        // Cache
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78950_playlist.json");  // No path
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Both buttons share one click listener that switches on which button was pressed; dismissing
     * with back goes to the cancel listener instead, so callers must clear the pending request in
     * both.
     */
    private void                showPermissionRationale(String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(Radio78950.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Stores the action and row, then asks the user to open the system write-settings screen. OK
     * starts that screen with request code 50, which onActivityResult uses to continue the flow;
     * cancel or dismissal clears the pending action.
     */
    private void                requestSettingsPermission(int action, int index)
    {
        permissionRequestCode = action;
        permissionItemIndex = index;

        String      message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:net.mivorio.dev260045.app408352"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            permissionRequestCode = -1;
                            permissionItemIndex = -1;
                            break;
                        }

                        default:
                        {
                            permissionRequestCode = -1;
                            permissionItemIndex = -1;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    permissionRequestCode = -1;
                    permissionItemIndex = -1;
                }
            });
    }

    /**
     * Second step of setting a sound: needs storage write permission. Without it either a
     * rationale dialog or the system prompt is shown, and the action number itself is the request
     * code, so onRequestPermissionsResult can tell which sound type to set. The pending fields
     * stay set on those paths because that callback reads the row from them.
     */
    private void                requestRingtonePermission(int action, int index)
    {
        permissionRequestCode = action;
        permissionItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String      message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // permissionRequestCode still holds the action stored at the
                                    // top of this method.
                                    ActivityCompat.requestPermissions(Radio78950.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    permissionRequestCode = -1;
                                    permissionItemIndex = -1;
                                    break;
                                }

                                default:
                                {
                                    permissionRequestCode = -1;
                                    permissionItemIndex = -1;
                                    break;
                                }
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            permissionRequestCode = -1;
                            permissionItemIndex = -1;
                        }
                    });
                return;
            }
            ActivityCompat.requestPermissions(Radio78950.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, action);
            return;
        }

        // Permission granted. Proceed with actual saving of our asset now
        switch (action)
        {
            case 1:
            {
                setAsSound(index, 1);
                break;
            }

            case 2:
            {
                setAsSound(index, 2);
                break;
            }

            case 3:
            {
                setAsSound(index, 4);
                break;
            }
        }

        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Publishes a placeholder playlist built from the expander to the manager, then asks the
     * manager to expand the tracks from the resource arrays and save the result to the playlist
     * JSON file. The outcome arrives as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, both
     * of which stop the spinner started here.
     */
    private void                expandPlaylist()
    {
        Intent          intent = new Intent("net.mivorio.dev260045.app408352.Radio78950.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio78950_PlaylistManager.class);

        Playlist.PlaylistExpander       builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio78950/radio_playlist_408352_260045_78950";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.owner = getClass().getName();
        Radio78950_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78950_track_files);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78950_track_titles);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78950_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78950_track_types);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78950_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Checks external storage, a valid row and a non-stream track before handing the item and its
     * playlist folder to SetRingtoneService; the result comes back as a broadcast to
     * SetRingtoneReceiver. Each refusal shows a long Toast naming the sound type.
     */
    private void                setAsSound(int index, int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // External storage is available. Proceed to set ringtone
            AudioItem   item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                    item = playlist.itemAt(index);
                if (item == null)
                {
                    Toast.makeText(Radio78950.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else
            {
                Toast.makeText(Radio78950.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (item.source.isStream())
            {
                Toast          toast = Toast.makeText(Radio78950.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG);
                toast.show();
                return;
            }

            // Only the ringtone (type 1) is refused on a device without telephony; notification
            // and alarm sounds go ahead.
            if (!hasTelephony())
            {
                // Notify user and return
                if (soundType == 1)
                {
                    Toast       toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
            }

            Intent          intent = new Intent(Radio78950.this, SetRingtoneService.class);
            intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
        }
        else
        {
            Toast       toast = Toast.makeText(Radio78950.this, 
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Entry point for the info fetch results. It clears the pending fetch and posts the dialog
     * work to the handler, which runs on the thread that created the activity, so the dialogs are
     * handled on the main thread whatever thread the result arrives on.
     */
    void                showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler == null)
            return;
        handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Removes the spinner dialog before showing the info dialog (id 2), whose
                    // contents onPrepareDialog fills from the fields set here.
                    removeDialog(3);

                    String      description;
                    // No info, or the shared empty marker, shows just the title; otherwise the
                    // title gets two line separators and the info's description appended, e.g.
                    // "Title", blank line, "Jazz".
                    if (info == null || info == TrackInfo2.empty())
                    {
                        // No info, so just display the item's own title
                        trackInfoTitle = item.title;
                        description = "";
                    }
                    else
                    {
                        String      separator = System.getProperty("line.separator");
                        trackInfoTitle = info.description().length() > 0 ? item.title + separator + separator + info.description() : item.title;
                        // Builds a multi-line status block: online or offline, current and unique
                        // listeners, peak, maximum and bitrate, each from its format string.
                        String      status = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        status += separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        status += separator + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        status += separator + getString(R.string.metadata_max_listeners, info.maxListeners);
                        status += separator + getString(R.string.metadata_bitrate, info.bitrate);
                        description = status;
                    }

                    trackInfoShoutcast = description;
                    // These three are cleared so onPrepareDialog hides the artist, album and year
                    // sections for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrackUrl(item.url);
                }
            });
    }

    /**
     * The pause button is shown only when playing is requested and the service is on this
     * activity's list; in every other case the play button is shown. Buttons are looked up lazily
     * because onStop may drop cached views.
     */
    private void                updatePlayPauseButtons(boolean playing)
    {
        boolean         isPlaying = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * A null URL is never new; any other URL is new unless it equals lastUrl.
     */
    private boolean             isNewTrackUrl(String url)
    {
        return url != null && !url.equals(lastUrl);
    }

    private TextView                            trackTitleView;
    private TextView                            currentTimeView;

    /**
     * Caches the view on first use; layouts without a time view make this a no-op.
     */
    private void                setCurrentTime(String elapsedTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(elapsedTime);
    }

    /**
     * Replaces the text of one reused Toast instead of creating one per message, so quick repeated
     * taps on shuffle or repeat show the latest message; empty text shows nothing.
     */
    private void                showToast(String text)
    {
        if (text == null || text.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Maps the sound type numbers used by setAsSound (1, 2, 4) to their display names; any other
     * value throws, so the menu action 3 must be turned into 4 before reaching here.
     */
    private String              getSoundTypeName(int type)
    {
        int             resId;

        switch (type)
        {
            case 1:
            {
                resId = R.string.ringtone;
                break;
            }

            case 2:
            {
                resId = R.string.notification_sound;
                break;
            }

            case 4:
            {
                resId = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(resId);
    }

    /**
     * -1 takes the text color of the toolbar theme; if that theme attribute is missing,
     * accentColor keeps its previous value. tintedColor is then derived from accentColor, and the
     * accent is applied to the play, pause and stop icons and to the title and time text.
     */
    private void                applyThemeColor(int color)
    {
        if (color == -1)
        {
            // Contrast with theme background
            int     themeId = ThemeUtils.resolveThemeAttr(Radio78950.this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                Context themeContext = ThemeUtils.getThemedContext(Radio78950.this, themeId);
                accentColor = ThemeUtils.getTextColor(themeContext);
            }
        }
        else
        {
            accentColor = color;
        }

        tintedColor = accentColor;
        int     themeId = ThemeUtils.resolveThemeAttr(Radio78950.this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            tintedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(Radio78950.this, themeId), accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(accentColor);

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(accentColor);

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void          onUserLeaveHint()
    {
    }

    /**
     * Polls the service once a second while it plays. A position of -1 shows 0:00, and the
     * runnable re-posts itself only while the service reports playing, so pausing or stopping ends
     * the chain. It posts on the seek bar, or on the time view when there is no seek bar.
     */
    private Runnable progressUpdater = new Runnable()
        {
            @Override
            public final void run()
            {
                if (audioService == null)
                    return;

                if (seekBar != null)
                {
                    int         pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    // No seekbar. Update time here
                    int     pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        };

    private void                setTrackTitle(String text)
    {
        // Stored first so the saved state and the no_track comparisons reflect the latest title
        // even on layouts without a title view.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Refreshes title, time, polling and buttons from the service, and does nothing unless the
     * service plays this activity's list.
     */
    private void                updatePlaybackUi()
    {
        if (audioService == null || !isPlayingPlaylist())
            return;

        if (audioService.hasTrack())
        {
            // Audio service has a track. Display playing progress.
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());

            int     pos = audioService.getPosition();
            setCurrentTime(pos != -1 ? TimeFormatter.format(pos) : "0:00");

            if (audioService.isPlaying() && currentTimeView != null)
            {
                // Removing any pending callback before posting keeps a single one-second chain
                // running even when this is called repeatedly.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            // No track playing now. Reset progress counter
            setCurrentTime("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Created during construction, so it posts to the activity's main thread; showTrackInfo and
     * onPrepareDialog use it to move work onto that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current list, then
     * scrolls to the row saved by savePlaybackState and runs any pending autoplay once.
     */
    private void                        refreshPlaylist()
    {
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null)
        {
            PlaylistAdapter    adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio78950);
            playlistView.setAdapter(adapter);
        }
        else
        {
            // Just set new playlist to force refresh
            PlaylistAdapter    adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences shared = getPreferences(Context.MODE_PRIVATE);
        if (shared != null)
        {
            // Reposition list index
            int         listIndex = shared.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Without a service or playlist the autoplay request stays pending for onServiceConnected
        // to use.
        if (playlist != null && audioService != null)
        {
            // Autoplay runs when the service is stopped, or when it is paused on a different list.
            // The index is cleared either way, so it is tried only once.
            if (pendingAutoPlayIndex >= 0)
            {
                boolean     sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(pendingAutoPlayIndex);
                pendingAutoPlayIndex = -1;
            }
            else
            {
                if (!pendingAutoPlay)
                    return;
                boolean     sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(0);
            }
            pendingAutoPlay = false;
        }
    }

    private void                        savePlaylist()
    {
        // The intent carries only the file name, so the list to save is handed to the manager
        // through setCurrentPlaylist before the service is started.
        Intent          intent = new Intent("net.mivorio.dev260045.app408352.Radio78950.PlaylistManager.action.SAVE", null, Radio78950.this, Radio78950_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app408352.PlaylistManager.extra.FILENAME", "Radio78950_playlist.json");
        Radio78950_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private static String       getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Makes a row current, hands this activity's list to the service and sends the play action
     * with the row index. The item is fetched through the adapter, so the adapter must show the
     * same list as playlist and the list view must exist.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent          intent = new Intent(audioService.getPlayAction(), null, Radio78950.this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;

            // Wait until service starts before updating UI since that has the info we need
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    @Override
    public void                     onItemClick(final int index)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION passed for a row being removed, are
        // ignored.
        if (index < 0)
            return;

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each menu entry names the action (6 track info, 1 ringtone, 2 notification,
     * 3 alarm, 4 share), and the item id carries the row index, which onContextItemSelected reads
     * back.
     */
    @Override
    public void                     onCreateItemContextMenu(ContextMenu contextMenu, int index)
    {
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        AudioItem   item = playlist.itemAt(index);
        if (item != null)
        {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, matching the check in setAsSound; all four
        // sound and share entries also depend on the feature flags declared further down.
        if (ringtoneEnabled && hasTelephony())
            contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String          getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio78950_activity_title);
    }

    @Override
    protected String          getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean         getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[]           getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean         isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean         isParentReachable()
    {
        // Delegates to the shared ParentChecker with this activity and the "material" key.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean         isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void            onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Returning from the system write-settings screen: if the permission is now granted
            // the stored action continues to the storage permission step, otherwise the pending
            // action is dropped. Request codes other than 50 are passed to the superclass
            // unchanged.
            case 50:
            {
                if (canWriteSettings())
                {
                    if (permissionRequestCode != -1 && permissionItemIndex != -1)
                        requestRingtonePermission(permissionRequestCode, permissionItemIndex);
                }
                else
                {
                    permissionRequestCode = -1;
                    permissionItemIndex = -1;
                }
                break;
            }

            default:
            {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void                     onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport controls and the shuffle and repeat indicators; views without a
     * matching id are ignored.
     */
    @Override
    public void                     onClick(View view) {
        if (view == null)
            return;

        switch (view.getId())
        {
            case R.id.play:
            {
                // Play hands the list to the service and resumes from its current row, or row 0
                // when there is no list; nothing happens before the service connects.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent          intent = new Intent(audioService.getPlayAction(), null, Radio78950.this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, Radio78950.this, audioService.getClass()));
                }
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, Radio78950.this, audioService.getClass()));
                }
                break;
            }

            case R.id.prev:
            {
                // Prev and next go to the service only when it plays this list; otherwise the
                // list's own cursor is moved and the rows redrawn, so the chosen row is used by
                // the next play.
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(), null, Radio78950.this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter    adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(Radio78950.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.next:
            {
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, Radio78950.this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter    adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(Radio78950.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.indicator_shuffle:
            {
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                // Toggles based on the saved order, so SHUFFLE goes back to SEQUENTIAL and any
                // other value, including SEQUENTIAL, turns shuffle on.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            }

            case R.id.indicator_repeat:
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing playlist
                // as OFF, so the first tap without a list selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean                  onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist row from onCreateItemContextMenu. -1 marks an item that is
        // not tied to a row.
        int     index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        // Group ids 1 to 4 and 6 come from onCreateItemContextMenu; 11 to 19 are cache and
        // playback actions, and any other group goes to the superclass.
        switch (item.getGroupId())
        {
            case 6:
            {
                // Track info
                if (playlist != null)
                {
                    AudioItem   selectedItem = playlist.itemAt(index);
                    if (selectedItem != null)
                    {
                        selectedItem.source.isStream();
                        // The row becomes the pending item and the spinner dialog (id 3) is shown;
                        // onPrepareDialog for that id starts the actual fetch.
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            case 1:
            {
                if (ringtoneEnabled)
                {
                    // Setting a sound needs two permissions in turn: write settings first, through
                    // the system screen, then storage write, after which setAsSound runs.
                    if (canWriteSettings())
                        requestRingtonePermission(1, index);
                    else
                        requestSettingsPermission(1, index);
                }
                return true;
            }

            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(2, index);
                    else
                        requestSettingsPermission(2, index);
                }
                return true;
            }

            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(3, index);
                    else
                        requestSettingsPermission(3, index);
                }
                return true;
            }

            case 4:
            {
                // Share
                if (shareEnabled)
                {
                    Intent      intent = null;
                    if (playlist != null)
                    {
                        AudioItem   selectedItem = playlist.itemAt(index);
                        if (selectedItem != null)
                        {
                            String      shareText = describeTrack(selectedItem);

                            // If nothing found to describe this track, mention the app in the text
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppInfo.appName(this, themeColor));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                }
                return true;
            }

            // Downloads a cacheable, non-stream track and has it played when the download
            // finishes. The play request travels as a PendingIntent with its playlist id, manager
            // prefix, title and a nested PendingIntent that reloads the playlist, so playback can
            // start even if this activity is gone. Each PendingIntent gets its own request code
            // from IdGenerator, since PendingIntents with equal intents and the same request code
            // would be shared.
            case 11:
            {
                // Download, then play when ready
                if (playlist == null)
                    return true;
                AudioItem           track = playlist.itemAt(index);
                if (track == null || !track.isCacheable() || track.source.isStream())
                    return true;

                int             jobId = IdGenerator.next();
                Playlist        sourceList = playlist;
                String          trackTitle = track.title;
                Intent          playIntent = new Intent("net.mivorio.dev260045.app408352.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TRACK_INDEX", index);
                playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
                if (sourceList != null)
                    playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_ID", sourceList.id);
                playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_MANAGER_PREFIX", Radio78950_PlaylistManager.getActionPrefix());
                if (trackTitle != null && !trackTitle.isEmpty())
                    playIntent.putExtra("net.mivorio.dev260045.app408352.extra.TITLE", trackTitle);
                Intent          loadIntent = Radio78950_PlaylistManager.createLoadIntent(this, "Radio78950_playlist.json");
                playIntent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent   jobIntent = PendingIntent.getService(this, jobId, playIntent, 0);
                if (jobIntent == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // A connected cache service gets the job directly; otherwise the download is
                // requested through a start intent carrying the same autoplay PendingIntent.
                if (cacheService != null)
                {
                    cacheService.download(track.url, false, true, jobIntent);
                }
                else
                {
                    Intent          intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", track.url);
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", true);
                    intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", jobIntent);
                    startService(intent);
                }

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case 12:
            {
                // Download
                if (playlist != null)
                {
                    AudioItem           track = playlist.itemAt(index);
                    if (track != null && track.isCacheable() && !track.source.isStream())
                    {
                        // Same two routes as above without the play request; a non-cacheable or
                        // streamed track is ignored.
                        if (cacheService != null)
                        {
                            cacheService.startDownload(track.url);
                            return true;
                        }
                        Intent          intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", track.url);
                        intent.putExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                return true;
            }

            case 13:
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem           track = playlist.itemAt(index);
                    if (track != null)
                        cacheService.cancelDownload(track.url);
                }
                return true;
            }

            case 14:
            case 15:
            {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case 16:
            {
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only when the service is on this list and the row is
                    // playable, so a menu on an unrelated row cannot pause another list's
                    // playback.
                    boolean             isPlayable = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index);
                    if (isPlayable)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                return true;
            }

            case 17:
            {
                if (audioService != null && playlist != null)
                {
                    boolean             isPlayable = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index);
                    if (isPlayable)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                return true;
            }

            // On a playable row of the active list the service position is reset and the saved
            // cache progress zeroed; otherwise only the cache progress is zeroed, when a cache
            // service is connected. Rows are redrawn only when something was reset.
            case 18:
            {
                // Rewind
                if (audioService != null && playlist != null)
                {
                    boolean             changed = false;
                    boolean             isPlayable = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index);
                    if (isPlayable)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null)
                            cacheService.setProgress(playlist.urlAt(index), 0);
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.urlAt(index), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter   adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }

            case 19:
            {
                // Delete cached file
                if (playlist != null)
                {
                    AudioItem           track = playlist.itemAt(index);
                    if (track != null)
                    {
                        // Deletes through the connected cache service when possible, otherwise
                        // through a delete intent to the service.
                        if (cacheService != null)
                        {
                            cacheService.delete(track.url);
                            return true;
                        }
                        Intent          intent = new Intent("net.mivorio.dev260045.app408352.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", track.url);
                        startService(intent);
                    }
                }
                return true;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }
    }

    /**
     * Feature switches fixed at construction: the three sound options are off and sharing is on;
     * shareMenuEnabled controls the share item in the options menu.
     */
    private boolean         ringtoneEnabled       = false;
    private boolean         notificationEnabled   = false;
    private boolean         alarmEnabled          = false;
    private boolean         shareEnabled          = true;
    private boolean         shareMenuEnabled      = true;

    /**
     * Builds the controls and list, restores track-info and refresh state after recreation, reads
     * any autoplay row from the launch intent, then picks how the playlist is obtained: from the
     * manager's saved file, from the resource arrays at once, or by waiting for a manager run
     * already in progress.
     */
    @Override
    public void             onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78950_activity_title);

        ViewStub        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            // A stub that inflates nothing leaves the control area hidden rather than showing an
            // empty bar.
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Hook up buttons, if layout has them
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Buttons are wired only when the inflated layout has them; each stays null otherwise and
        // the click handling skips it.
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

        playlistView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        playlistView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Resolved once; later recreations with a retained value keep it.
        if (themeColor == -1)
            themeColor = AppInfo.getAppNameResId(Radio78950.this);

        boolean     trackInfoActive;
        if (savedInstanceState != null)
        {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was running, so the info dialog is treated as
            // active and the playlist load below uses a maximum age of 0.
            if (pendingItem != null)
                trackInfoActive = true;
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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoActive = false;
        }

        // See if we should play a particular track automatically
        Intent  intent = getIntent();
        if (intent != null)
        {
            pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only the explicit row from the intent drives autoplay here; the row-0 fallback starts
        // disabled.
        pendingAutoPlay = false;
        if (!Radio78950_PlaylistManager.isLoading(Radio78950.this))
        {
            // Expandable track arrays go through the manager, which may reuse a saved file up to
            // one day old (24*3600*1000 = 86,400,000 ms); with the info dialog active or being
            // fetched the age is 0.
            playlistExpandable = Playlist.isExpandable(Radio78950.this, R.array.Radio78950_track_types, R.array.Radio78950_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 24*3600*1000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander       builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio78950/radio_playlist_408352_260045_78950";
                Playlist.PlaylistExpander       resourceBuilder = builder.withResources(Radio78950.this, R.array.Radio78950_track_files, R.array.Radio78950_track_titles, R.array.Radio78950_track_descriptions, R.array.Radio78950_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.owner = getClass().getName();
                // Non-expandable tracks are built straight from the four resource arrays with the
                // saved shuffle order and repeat off, and shown at once.
                this.playlist = resourceBuilder.build();

                // Start list running immediately
                refreshPlaylist();
            }
        }
        else
        {
            // A recreated instance already restored these flags from the bundle; a fresh start
            // while the manager is busy works them out from the resource arrays.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(Radio78950.this, R.array.Radio78950_track_types, R.array.Radio78950_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Already expanding in background, show progress indicator
            if (Radio78950_PlaylistManager.isExpanding(Radio78950.this))
            {
                startRefreshAnimation();
            }
        }

        // Set the music volume controls to control music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(Radio78950.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is recorded for later comparison.
        Display         display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Applies the theme's text color at once; onToolbarSwatchReady later replaces it with the
        // toolbar swatch's color when one arrives.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog        onCreateDialog(int id)
    {
        int             messageId;
        switch (id)
        {
            // The info view is inflated here once per dialog creation and kept in trackInfoView,
            // where onPrepareDialog fills it and onSaveInstanceState reads its scroll position;
            // both OK and cancel clear showingTrackInfo so the dialog is not rebuilt after
            // recreation.
            case 2:
            {
                // Track info dialog
                LayoutInflater  inflater = LayoutInflater.from(this);
                final int       dialogId = R.layout.audio_track_info;
                trackInfoView = inflater.inflate(dialogId, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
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
            }

            // Indeterminate spinner shown while info is fetched; cancelling it cancels the running
            // task and forgets the pending item so a late result has nothing to show.
            case 3:
            {
                // Spinner for track info dialog
                messageId = R.string.getting_track_info;

                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(messageId));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean          onCreateOptionsMenu(Menu menu)
    {
        MenuInflater        inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing on, the share item is always shown in the action bar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled)
        {
            // Create action menu item for share action
            MenuItem		shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can be refreshed; a spinner requested
        // before the menu existed (progressWhenReady) is started now that the item is available.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void             onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.attach(Radio78950.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void          onDestroy()
    {
        // A running info fetch is cancelled so its result does not reach a destroyed activity.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean          onOptionsItemSelected(MenuItem item)
    {
        boolean     handled = false;
        // Items marked handled return true; the shuffle items leave handled false, so they are
        // also passed to the superclass after the order is changed.
        switch (item.getItemId())
        {
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, Radio78950.this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(Radio78950.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.share:
            {
                // With a track in the service, the share text is its now-playing text (unless it
                // is the no_track string) plus the URL of a shareable item; otherwise the current
                // row of the list is described; with neither the app name is used.
                String      shareText = "";
                Intent      intent = null;

                if (audioService != null && audioService.hasTrack())
                {
                    String      trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, trackName);
                    }

                    AudioItem       nowItem = audioService.getCurrentItem();
                    if (nowItem != null)
                    {
                        // Add URL of current track to end of description, if one is available
                        if (nowItem.isShareable())
                        {
                            if (shareText.length() > 0)
                                shareText += " ";
                            shareText += nowItem.url;
                        }
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1)
                {
                    AudioItem listItem = playlist.currentItem();
                    shareText = describeTrack(listItem);
                }

                // If nothing found to describe this playlist, mention the app in the text
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.appName(this, themeColor));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The visible row is saved first, so refreshPlaylist scrolls back to it after the
                // expanded list arrives.
                savePlaybackState();
                expandPlaylist();

                // Log what we did
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
        }

        if (!handled)
            return super.onOptionsItemSelected(item) ? true : false;

        return true;
    }

    @Override
    protected void          onPause()
    {
        super.onPause();

        // Saving here keeps the list position even if the process is killed before onStop.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void          onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            // Fills the five sections of the info dialog; each heading, divider and text is shown
            // only when its text is non-empty and hidden with GONE otherwise, and the title falls
            // back to track_has_no_title.
            case 2:
            {
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                TextView    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View        artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View        artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView    artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View        albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View        albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView    albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View        yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View        yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView    yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View        shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View        shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView    shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View        descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View        descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView    descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView    scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier would be clamped to the old content height.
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
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                break;
            }

            // Starts the info fetch behind the spinner. With no pending item, the spinner is
            // removed through the handler rather than while it is being prepared.
            case 3:
            {
                // Reads the pending row set by the context menu or restored from the saved state;
                // the fetch type depends on the track: stream metadata, asset tags or tags read
                // from a URL.
                AudioItem                   pendingCopy = pendingItem;
                if (pendingCopy == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Radio78950TrackInfoErrorRunnable(this));
                    }
                    break;
                }

                if (pendingCopy.source.isStream())
                {
                    // A stream URL equal to lastUrl is shown with empty info instead of being
                    // fetched again.
                    if (isNewTrackUrl(pendingCopy.url))
                    {
                        // Get stream info asynchronously
                        final AudioItem  queuedItem = pendingCopy;
                        pendingItem = queuedItem;

                        StreamInfoTask2.ResultCallback  listener = new Radio78950StreamInfoCallback(this, queuedItem);
                        StreamInfoTask2         task = new StreamInfoTask2(listener);
                        pendingTask = task;
                        task.execute(new String[] { queuedItem.url });
                    }
                    else
                    {
                        showTrackInfo(pendingCopy, TrackInfo2.empty());
                    }
                }
                else
                {
                    final AudioItem  queuedItem = pendingCopy;
                    pendingItem = queuedItem;

                    TrackInfoListener  listener = new Radio78950TagInfoListener(this, queuedItem);

                    if (queuedItem.isAsset())
                    {
                        // Read the info from the bundled asset
                        AssetInfoTask   task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try
                        {
                            // Asset files live in the playlist's folder
                            String      filename = queuedItem.url;
                            // A non-empty playlist folder is prefixed to the asset name, e.g.
                            // folder "audio" and url "a.mp3" open "audio/a.mp3".
                            String      folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                filename = folder + "/" + filename;
                            // AssetManager.openFd throws IOException for a missing or compressed
                            // asset; the catch below drops the pending fetch and shows the dialog
                            // with blank info instead.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                        }
                        catch (IOException error)
                        {
                            error.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Radio78950BlankTrackInfoRunnable(this, queuedItem));
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask          task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[] { queuedItem.url });
                    }
                }
                break;
            }

            default:
            {
                break;
            }
        }
    }

    @Override
    public boolean          onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the action passed to requestRingtonePermission; action 3 maps to sound
     * type 4. A denial or an empty result array sets nothing, and the pending action is cleared
     * after any result.
     */
    @Override
    public void             onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionItemIndex, 1);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionItemIndex, 2);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionItemIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    @Override
    protected void          onRestart()
    {
        super.onRestart();

        // Refresh playlist if it's time
        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus        status = Radio78950_PlaylistManager.getStatus(Radio78950.this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();

            else if (status  == PlaylistStatus.SAVED)
                loadPlaylist(86400 * 1000L);
        }
    }

    @Override
    protected void          onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void          onResume()
    {
        super.onResume();
    }

    @Override
    public Object           onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is in progress; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void             onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending row is saved so a recreated activity knows a fetch was running and can show
        // the spinner again.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored trackInfoScrollY is left out of the bundle and restores as 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View        scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service unless a bind is already done or pending, and registers the three
     * local receivers; each is guarded by its null field so a repeated onStart does not register
     * twice. updatePlaybackUi does nothing until the service connects.
     */
    @Override
    protected void          onStart()
    {
        super.onStart();

        // Load prefs for audio/podcast activity
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent          intent = new Intent("net.mivorio.dev260045.app408352.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app408352.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter       filter = new IntentFilter("net.mivorio.dev260045.app408352.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app408352.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter       filter = new IntentFilter("net.mivorio.dev260045.app408352.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app408352.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter       filter = new IntentFilter("net.mivorio.dev260045.app408352.Radio78950.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78950.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app408352.Radio78950.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart in reverse: stops blinking and polling with the time left visible, saves an
     * expandable list unless the manager is already saving, cancels the cache pass, unbinds,
     * unregisters the receivers, drops cached views so they are looked up again, and stops the
     * refresh spinner.
     */
    @Override
    protected void          onStop()
    {
        super.onStop();
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);

        // Save playlist to cache if list isn't being saved already
        if (playlistExpandable && !Radio78950_PlaylistManager.isSaving(Radio78950.this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
            // serviceStarting is cleared with serviceBound so the next onStart binds again.
            serviceBound = false;
            serviceStarting = false;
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

        // The lazily found views are looked up again on next use, after any layout change.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void          onToolbarSwatchReady(int background, int content)
    {
        // -1 means the swatch has no background color, and the control bar keeps its default
        // background.
        if (background != -1)
        {
            controlsColor = background;
            LinearLayout    controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(controlsColor);
        }
 
        // A content color of -1 makes applyThemeColor fall back to the toolbar theme's text color.
        applyThemeColor(content);
    }

    @Override
    protected void          setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Expands the refresh item's action view as a spinner; when the menu is not built yet the
     * request is remembered in progressWhenReady and onCreateOptionsMenu starts it.
     */
    private void            startRefreshAnimation()
    {
        boolean         progress = false;
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        else
            progress = true;
        progressWhenReady = progress;
    }

    private void            stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        // Clearing the flag stops onCreateOptionsMenu from restarting a spinner for a refresh that
        // has already ended.
        progressWhenReady = false;
    }
}
