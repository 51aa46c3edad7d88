/*
 * Owns one MediaPlayer at a time and plays from a shared Playlist. PLAY either plays from the
 * current list or, for another list id, records a pending request, fires the caller's
 * PendingIntent to load that list, and plays once a manager calls onPlaylistLoaded or
 * onPlaylistExpanded, which reach the running service through the static instance and hop to the
 * main thread. Every track start releases the old player and prepares a new one asynchronously,
 * and callbacks are compared with the player field so that a released player's are ignored. Each
 * state change is broadcast and moves the service into or out of the foreground.
 */
package net.mivorio.dev260045.app408352;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the current track of the playlist the screens hand over, with MediaPlayer. Screens bind it
 * (ServiceBinder) and drive it with PLAY/PAUSE/STOP/NEXT/PREVIOUS start intents; state, position,
 * now-playing text and errors go out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "net.mivorio.dev260045.app408352.";
    private static final String CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this service, so the
     * static hooks reach the running service or find none.
     */
    private static volatile AudioService instance;

    /**
     * Sent with every STATE_CHANGED broadcast; a PLAY intent without the extra keeps the previous
     * value.
     */
    public int playerType;

    /**
     * Main-looper handler: deliver posts through it so the pending request and the player are
     * touched only on the main thread, where start commands also run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private boolean autoStart;
    /**
     * pendingPlaylistId and pendingTrack hold a PLAY that waits for its list; -1 means no
     * particular track.
     */
    private String pendingPlaylistId;
    private int pendingTrack = -1;

    public static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    // Called on a manager's worker thread: the pending PLAY is completed on the main thread.
    private static void deliver(final Playlist loaded) {
        // The static is read once, so the check and the post use the same service.
        final AudioService service = instance;
        // With no running service or a null list the delivery is dropped; nothing is kept for
        // later.
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(loaded);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Channels exist only from API 26; creating one with an existing id again does not
        // duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Removes any posted playPending so that it cannot run on the destroyed service.
        handler.removeCallbacksAndMessages(null);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this instance.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // The constant is the receiver of equals, so a null action matches no branch.
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
            handlePlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            skip(false);
        } else if (getPreviousAction().equals(action)) {
            skip(true);
        }
        // Not sticky: after the process is killed the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    private void handlePlay(Intent intent) {
        // -1 means no track was chosen, and play replaces it with the list's current index or 0.
        int track = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        Playlist list = playlist;
        // A null id means the current list, and a matching id also plays at once.
        if (playlistId != null && (list == null || !playlistId.equals(list.id))) {
            // Not our list: have its manager load it, and play once onPlaylistLoaded delivers it.
            pendingPlaylistId = playlistId;
            pendingTrack = track;
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            // Without a load intent the request stays pending and is still met if the list is
            // delivered some other way.
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled intent cannot load the list, so the pending request is dropped.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        play(track);
    }

    private void playPending(Playlist loaded) {
        // A delivery of another list, or one where the pending index is not valid, leaves the
        // request waiting.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)
                && (pendingTrack < 0 || loaded.isValidIndex(pendingTrack))) {
            int track = pendingTrack;
            // Cleared before playing, so a second delivery of the same list does not restart the
            // track.
            pendingPlaylistId = null;
            pendingTrack = -1;
            setPlaylist(loaded);
            play(track);
        }
    }

    // Plays track n of the list; the item already loaded is resumed (or left playing), not restarted.
    private void play(int track) {
        Playlist list = playlist;
        if (list == null) {
            return;
        }
        // For example, track -1 with current index 3 plays track 3; in an empty list even 0 is
        // invalid, so nothing plays.
        if (!list.isValidIndex(track)) {
            track = list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : 0;
        }
        if (!list.isValidIndex(track)) {
            return;
        }
        list.setCurrentIndex(track);
        AudioItem item = list.getItem(track);
        // The same uri while Preparing or Playing changes nothing; while Paused it resumes from
        // the paused position.
        if (state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startItem(item);
    }

    // NEXT/PREVIOUS start a track only when the list moved: without repeat it stays at its ends.
    private void skip(boolean back) {
        Playlist list = playlist;
        if (list != null) {
            int before = list.getCurrentIndex();
            if (back) {
                list.previous();
            } else {
                list.next(Playlist.AdvanceMode.MANUAL);
            }
            if (list.getCurrentIndex() != before) {
                startItem(list.getCurrentItem());
            }
        }
    }

    private void startItem(AudioItem item) {
        if (item == null) {
            stop();
            return;
        }
        // The old player is released first, and its late callbacks then fail the mp == player
        // test.
        releasePlayer();
        currentItem = item;
        setState(PlaybackState.Preparing);
        // TRACK_CHANGED and the new text go out before preparing, so screens show the title while
        // the track loads.
        send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));

        MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                Playlist list = playlist;
                String folder = list != null ? list.folder : null;
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor may be closed once setDataSource returns, because the player
                    // keeps its own reference.
                    afd.close();
                }
            } else {
                mp.setDataSource(item.uri);
            }
            // Preparing asynchronously keeps network streams from blocking the main thread;
            // onPrepared starts playback.
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // openFd throws IOException for a missing or compressed asset, and setDataSource can
            // throw IllegalArgumentException or IllegalStateException; all of these end in fail.
            fail(item);
        }
    }

    private void fail(AudioItem item) {
        stop();
        // Sent after Stopped, whose handler clears the title line this message goes to.
        send(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_reading_asset, item.uri)));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A player replaced while it was preparing is ignored.
        if (mp == player) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            // The list repeats the track, moves on, or ends (null item: stop).
            Playlist list = playlist;
            if (list != null) {
                list.next(Playlist.AdvanceMode.AUTOMATIC);
            }
            startItem(list != null ? list.getCurrentItem() : null);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(currentItem);
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void pause() {
        // Only Playing can pause; during Preparing the request is ignored and playback starts once
        // the player is prepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service, but bound screens keep it alive until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        send(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", playerType));
        if (newState == PlaybackState.Stopped) {
            // Passing true also removes the notification.
            stopForeground(true);
        } else {
            // Runs on every state other than Stopped, so the notification's icon and text follow
            // the state.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        PendingIntent contentIntent = null;
        Playlist list = playlist;
        // The first "Radio" plus digits in the list id names the activity class to reopen: an id
        // such as "x_Radio12" opens package + ".Radio12", and other ids get no content intent.
        Matcher m = Pattern.compile("Radio\\d+").matcher(list != null && list.id != null ? list.id : "");
        if (m.find()) {
            // Reopens the playing list's screen; no AutoPlayTrack, so the screen does not restart the track.
            Intent intent = new Intent().setClassName(this, getPackageName() + "." + m.group())
                    .putExtra("fromNotification", true);
            contentIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        // The notification is ongoing, so it cannot be swiped away, except while paused.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setContentIntent(contentIntent)
                .setOngoing(state != PlaybackState.Paused)
                .build();
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void setPlaylist(Playlist playlist) {
        // The playing item stays current: callers have already moved the new list onto it.
        this.playlist = playlist;
    }

    public Playlist getPlaylist() { return playlist; }
    public Playlist playlist() { return getPlaylist(); }
    public AudioItem getCurrentItem() { return currentItem; }
    public AudioItem currentItem() { return getCurrentItem(); }
    public boolean isPlaying() { return state == PlaybackState.Playing; }
    public boolean isPaused() { return state == PlaybackState.Paused; }
    public boolean isStreaming() {
        AudioItem item = currentItem;
        return item != null && !item.isAsset();
    }
    public boolean isStopped() { return state == PlaybackState.Stopped; }
    public boolean hasTrack() { return state != PlaybackState.Stopped && currentItem != null; }
    public boolean hasCurrentTrack() { return hasTrack(); }
    public boolean isActive() { return hasTrack(); }
    public PlaybackState getPlaybackState() { return state; }
    public PlaybackState getState() { return state; }
    public PlaybackState playbackState() { return state; }
    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        // With no list, SEQUENTIAL is reported.
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist list = playlist;
        if (list != null) {
            // Writes into the shared Playlist object, so screens that hold the same list see the
            // new mode.
            list.repeatMode = mode;
        }
    }

    /** Milliseconds into the current track, -1 when none is loaded. */
    public int getPosition() {
        // Only Playing and Paused count, so Preparing returns -1 even though a player exists.
        return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }
    public int getCurrentPosition() { return getPosition(); }

    /** "Title (artist, album, year)", the uri for an untitled item, "" when no track is loaded. */
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item == null) {
            return "";
        }
        if (item.title == null || item.title.length() == 0) {
            return item.uri != null ? item.uri : "";
        }
        // The present parts of artist, album and year are joined with ", "; for example, artist
        // "A", no album and year "1999" give "Title (A, 1999)", and with none of them the title
        // stands alone.
        StringBuilder details = new StringBuilder();
        for (String part : new String[] { item.artist, item.album, item.year }) {
            if (part != null && part.length() > 0) {
                details.append(details.length() > 0 ? ", " : "").append(part);
            }
        }
        return details.length() > 0 ? item.title + " (" + details + ")" : item.title;
    }
    public String getTitle() { return getNowPlayingText(); }
    public String getTrackTitle() { return getNowPlayingText(); }

    public String getPlayAction() { return "net.mivorio.dev260045.app408352.audio.action.PLAY"; }
    public String getPauseAction() { return "net.mivorio.dev260045.app408352.audio.action.PAUSE"; }
    public String getStopAction() { return "net.mivorio.dev260045.app408352.audio.action.STOP"; }
    public String getNextAction() { return "net.mivorio.dev260045.app408352.audio.action.NEXT"; }
    public String getPreviousAction() { return "net.mivorio.dev260045.app408352.audio.action.PREVIOUS"; }
    public String getPrevAction() { return getPreviousAction(); }
    public String getActionPlay() { return getPlayAction(); }
    public String getActionPause() { return getPauseAction(); }
    public String getActionStop() { return getStopAction(); }
    public String getActionNext() { return getNextAction(); }
    public String getActionPrevious() { return getPreviousAction(); }

    /** Stored only: every screen passes false (no auto-play). */
    public void setAutoStart(boolean autoStart) { this.autoStart = autoStart; }
    public void setAutoPlay(boolean autoStart) { setAutoStart(autoStart); }
    public void setAutoSave(boolean autoStart) { setAutoStart(autoStart); }
    public void setContinuous(boolean autoStart) { setAutoStart(autoStart); }
    public void setDebug(boolean autoStart) { setAutoStart(autoStart); }
    public void setAutoAdvance(boolean autoStart) { setAutoStart(autoStart); }
    public void setCachingEnabled(boolean autoStart) { setAutoStart(autoStart); }
    public void setPlayFromCache(boolean autoStart) { setAutoStart(autoStart); }
    public void setPodcastMode(boolean autoStart) { setAutoStart(autoStart); }
    public void setResumeEnabled(boolean autoStart) { setAutoStart(autoStart); }
    public void setAutoplay(boolean autoStart) { setAutoStart(autoStart); }
    public void setAutoResume(boolean autoStart) { setAutoStart(autoStart); }
    public void setResumeRequested(boolean autoStart) { setAutoStart(autoStart); }
    public void setPlayWhenReady(boolean autoStart) { setAutoStart(autoStart); }
    public void setLoadPending(boolean autoStart) { setAutoStart(autoStart); }
    public void setUseCache(boolean autoStart) { setAutoStart(autoStart); }
    public void setFromNotification(boolean autoStart) { setAutoStart(autoStart); }
    public void setPlayRequested(boolean autoStart) { setAutoStart(autoStart); }
    public void setResumePending(boolean autoStart) { setAutoStart(autoStart); }

    /** "Reset progress": the player stops; the screen zeroes the stored progress itself. */
    public void resetPosition() { stop(); }
}
