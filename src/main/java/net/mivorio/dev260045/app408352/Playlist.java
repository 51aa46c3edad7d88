package net.mivorio.dev260045.app408352;

import android.content.Context;

import java.io.IOException;

/**
 * The tracks of one station. SKELETON: API only; the playlist part fills in the behaviour.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState;

    public int size() { throw new UnsupportedOperationException(); }
    public boolean isValidIndex(int index) { throw new UnsupportedOperationException(); }
    public AudioItem getItem(int index) { throw new UnsupportedOperationException(); }
    public AudioItem getCurrentItem() { throw new UnsupportedOperationException(); }
    public int getCurrentIndex() { throw new UnsupportedOperationException(); }
    public void setCurrentIndex(int index) { throw new UnsupportedOperationException(); }
    public boolean isCurrentIndex(int index) { throw new UnsupportedOperationException(); }
    public int indexOf(AudioItem item) { throw new UnsupportedOperationException(); }
    public int indexOfUri(String uri) { throw new UnsupportedOperationException(); }
    public String getUri(int index) { throw new UnsupportedOperationException(); }
    public void previous() { throw new UnsupportedOperationException(); }
    public void next(AdvanceMode mode) { throw new UnsupportedOperationException(); }
    public boolean isSamePlaylist(Playlist other) { throw new UnsupportedOperationException(); }

    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        throw new UnsupportedOperationException();
    }

    public static class PlaylistExpander {
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String name;
        public String id;

        public PlaylistExpander(Context context) { }
        public PlaylistExpander(String id, String name) { }
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) { throw new UnsupportedOperationException(); }
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) { throw new UnsupportedOperationException(); }
        public Playlist build() { throw new UnsupportedOperationException(); }
        public void cancel() { throw new UnsupportedOperationException(); }
        public boolean isCancelled() { throw new UnsupportedOperationException(); }
        public boolean isPending() { throw new UnsupportedOperationException(); }
        public boolean isRunning() { throw new UnsupportedOperationException(); }
    }

    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLING, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;

        public PlaylistLoader() { }
        public PlaylistLoader(Playlist playlist) { }
        public void load(Context context, String file) throws IOException { throw new UnsupportedOperationException(); }
        public Playlist createPlaylist(Context context) throws IOException { throw new UnsupportedOperationException(); }
        public void save(Context context, String file) throws IOException { throw new UnsupportedOperationException(); }
        public boolean isCancelled() { throw new UnsupportedOperationException(); }
        public boolean hasFailed() { throw new UnsupportedOperationException(); }
        public boolean isPending() { throw new UnsupportedOperationException(); }
        public boolean isRunning() { throw new UnsupportedOperationException(); }
    }
}
