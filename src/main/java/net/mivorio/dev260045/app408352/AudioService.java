package net.mivorio.dev260045.app408352;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the current playlist. SKELETON: API only; the playback part fills in the behaviour.
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public int playerType;

    public static void onPlaylistLoaded(Playlist playlist) { }
    public static void onPlaylistExpanded(Playlist playlist) { }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    public void setPlaylist(Playlist playlist) { throw new UnsupportedOperationException(); }
    public Playlist getPlaylist() { throw new UnsupportedOperationException(); }
    public AudioItem getCurrentItem() { throw new UnsupportedOperationException(); }
    public boolean isPlaying() { throw new UnsupportedOperationException(); }
    public boolean isPaused() { throw new UnsupportedOperationException(); }
    public boolean isStreaming() { throw new UnsupportedOperationException(); }
    public boolean isStopped() { throw new UnsupportedOperationException(); }
    public boolean hasTrack() { throw new UnsupportedOperationException(); }
    public PlaybackState getPlaybackState() { throw new UnsupportedOperationException(); }
    public Playlist.ShuffleMode getShuffleMode() { throw new UnsupportedOperationException(); }
    public void setRepeatMode(Playlist.RepeatMode mode) { throw new UnsupportedOperationException(); }
    public int getPosition() { throw new UnsupportedOperationException(); }
    public String getNowPlayingText() { throw new UnsupportedOperationException(); }
    public String getPlayAction() { return "net.mivorio.dev260045.app408352.audio.action.PLAY"; }
    public String getPauseAction() { return "net.mivorio.dev260045.app408352.audio.action.PAUSE"; }
    public String getStopAction() { return "net.mivorio.dev260045.app408352.audio.action.STOP"; }
    public String getNextAction() { return "net.mivorio.dev260045.app408352.audio.action.NEXT"; }
    public String getPreviousAction() { return "net.mivorio.dev260045.app408352.audio.action.PREVIOUS"; }
    public void setAutoStart(boolean autoStart) { throw new UnsupportedOperationException(); }
    public void resetPosition() { throw new UnsupportedOperationException(); }
}
