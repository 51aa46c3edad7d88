/*
 * Holds a station's AudioItem list and a current index, and moves that index through a play order
 * that getOrder() rebuilds on demand from shuffleMode. previous() and next() both look up the
 * current index in that order, then step within it, wrap or stop depending on repeatMode and, for
 * next(), the AdvanceMode. PlaylistExpander collects tracks from parallel string arrays and builds
 * a Playlist. PlaylistLoader writes a playlist to a JSON file and reads it back, with a small
 * state machine that lets a caller cancel between steps.
 */
package net.mivorio.dev260045.app408352;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one station, with the current track and the shuffle and repeat modes.
 * Two playlists are the same playlist when their ids match; equals() stays identity.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current track has ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    /** Assets sub-folder of the bundled files: the station key. */
    public String folder;
    // Other names read for the identity fields, set with them.
    public String playlistId;
    public String title, version, sourceDir, baseUrl, playlistUri, source;
    public String audioFolder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Only the constructor fills this list, and no method here adds or removes entries, so valid
     * indexes stay the same for the object's life.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track: either the playlist is empty, or an AUTOMATIC next() has reached
     * the end.
     */
    private int currentIndex = -1;
    /**
     * Caches the play order as item indexes; getOrder() rebuilds it when orderMode no longer
     * equals shuffleMode or the size differs.
     */
    private List<Integer> order;
    private ShuffleMode orderMode;

    /**
     * Package-private: playlists come from PlaylistExpander.build() or
     * PlaylistLoader.createPlaylist(). The given items are added to this object's own list, and a
     * non-empty list starts on index 0.
     */
    Playlist(String id, String name, String folder, List<AudioItem> items) {
        this.id = playlistId = id;
        // A chained assignment, so all seven fields receive the same name value.
        this.name = title = version = sourceDir = baseUrl = playlistUri = source = name;
        this.folder = audioFolder = folder;
        this.items.addAll(items);
        if (!items.isEmpty()) {
            currentIndex = 0;
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, give null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An invalid index is ignored and the current track stays, so -1 cannot be set through
        // this method.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // This is false for -1, so no index counts as current after the list has ended.
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matching uses AudioItem.isSameAs, not equals, and the first match wins if entries
            // repeat.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first entry
            // whose uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Play order: the list order, or in SHUFFLE a random order that starts at the track current
     * when shuffle was turned on. Made again whenever the mode or the size changes.
     */
    private List<Integer> getOrder() {
        // The order is rebuilt on first use, after a change of shuffle mode, or after a change of
        // size. Turning SHUFFLE off and on again therefore draws a fresh random order.
        if (order == null || orderMode != shuffleMode || order.size() != items.size()) {
            order = new ArrayList<Integer>();
            for (int i = 0; i < items.size(); i++) {
                order.add(i);
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                Collections.shuffle(order);
                // The current track is moved to the front. For example, with 5 tracks and current
                // index 3, a shuffled order [1,3,4,0,2] becomes [3,1,4,0,2], and next() then plays
                // 1 after 3.
                if (isValidIndex(currentIndex)) {
                    // Integer.valueOf makes remove() delete that value, not the element at that
                    // position.
                    order.remove(Integer.valueOf(currentIndex));
                    order.add(0, currentIndex);
                }
            }
            // The mode is remembered so that later calls reuse this order while the mode stays the
            // same.
            orderMode = shuffleMode;
        }
        return order;
    }

    /**
     * Moves to the track before the current one in play order. At the first track it goes to the
     * last one with repeat ALL_TRACKS, otherwise it stays.
     */
    public void previous() {
        List<Integer> order = getOrder();
        if (order.isEmpty()) {
            return;
        }
        // position is -1 when no track is current.
        int position = order.indexOf(currentIndex);
        if (position > 0) {
            currentIndex = order.get(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(order.size() - 1);
        } else if (position < 0) {
            currentIndex = order.get(0);
        }
    }

    /**
     * Moves to the next track in play order. AUTOMATIC with repeat ONE_TRACK stays on the current
     * track. After the last track it goes to the first one with repeat ALL_TRACKS; otherwise
     * MANUAL stays on the last track and AUTOMATIC ends the list: the current index becomes -1
     * and getCurrentItem() null, and the next MANUAL call starts again at the first track.
     */
    public void next(AdvanceMode mode) {
        List<Integer> order = getOrder();
        if (order.isEmpty()) {
            return;
        }
        // Repeat-one holds the current track only for AUTOMATIC advances: a MANUAL next still
        // moves on, and an ended list (-1) is not held.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        // With no current track, position is -1, so position + 1 is 0 and the first entry of the
        // order is chosen.
        int position = order.indexOf(currentIndex);
        // For example, with 3 tracks in list order and current index 2, position is 2 and position
        // + 1 is 3, which is not below 3, so the end rules below apply.
        if (position + 1 < order.size()) {
            currentIndex = order.get(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
        } else if (mode == AdvanceMode.AUTOMATIC) {
            currentIndex = -1;
        }
    }

    /** Same playlist: the ids match. Whether it is the same object is equals(). */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids count as the same, since TextUtils.equals treats two nulls
        // as equal.
        return other != null && TextUtils.equals(id, other.id);
    }

    // Other names callers use.
    public AudioItem itemAt(int index) { return getItem(index); }
    public AudioItem get(int index) { return getItem(index); }
    public AudioItem currentItem() { return getCurrentItem(); }
    public AudioItem getCurrent() { return getCurrentItem(); }
    public int currentIndex() { return getCurrentIndex(); }
    public int getIndex() { return getCurrentIndex(); }
    public int getCurrentTrack() { return getCurrentIndex(); }
    public boolean isCurrent(int index) { return isCurrentIndex(index); }
    public boolean isPlayable(int index) { return isCurrentIndex(index); }
    public boolean isSelectable(int index) { return isCurrentIndex(index); }
    public int indexOfItem(AudioItem item) { return indexOf(item); }
    public int indexOf(String uri) { return indexOfUri(uri); }
    public int indexOfUrl(String uri) { return indexOfUri(uri); }
    public int indexOfFile(String uri) { return indexOfUri(uri); }
    public String getTrackUri(int index) { return getUri(index); }
    public String getUrl(int index) { return getUri(index); }
    public String getItemUri(int index) { return getUri(index); }
    public String urlAt(int index) { return getUri(index); }
    public String getFileAt(int index) { return getUri(index); }
    public String getEntry(int index) { return getUri(index); }
    public String getCacheKey(int index) { return getUri(index); }
    public String keyAt(int index) { return getUri(index); }
    public void moveToPrevious() { previous(); }
    public void advance(AdvanceMode mode) { next(mode); }
    public boolean isSameAs(Playlist other) { return isSamePlaylist(other); }
    public boolean matches(Playlist other) { return isSamePlaylist(other); }
    public boolean isSame(Playlist other) { return isSamePlaylist(other); }
    public boolean sameAs(Playlist other) { return isSamePlaylist(other); }
    public boolean isSameSource(Playlist other) { return isSamePlaylist(other); }
    public boolean hasSameId(Playlist other) { return isSamePlaylist(other); }

    /** True when any entry of the station's arrays is not a bundled asset. */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(trackFilesRes);
        // The loop is bounded by files.length and reads types at the same index, so the types
        // array must be at least as long; an empty files array gives false.
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.AudioType.parse(types[i]) != AudioItem.AudioType.ASSET) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasResources(Context context, int trackTypesRes, int trackFilesRes) {
        // Runs the same test as isExpandable: true only when some entry is not ASSET.
        return isExpandable(context, trackTypesRes, trackFilesRes);
    }

    /**
     * Builds a playlist from a station's four string arrays: on the UI thread with a Context for
     * a station of assets only, or in the manager's EXPAND with the id and name of the old shell.
     */
    public static class PlaylistExpander {
        public ExpandMode expandMode;
        /**
         * When these are null, the Playlist defaults SEQUENTIAL and OFF stay, because build()
         * copies only a non-null value.
         */
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        /** The station key. */
        public String name;
        /** The owner activity's class name. */
        public String id;
        // Other names callers set for the key and the owner; build() takes the first one set.
        public String path, folder, key, storageKey;
        public String ownerClassName, className, playlistId, owner, ownerName, activityClassName;

        /**
         * Tracks accumulate across addTracks calls, so those from several arrays are appended in
         * call order.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These flags are volatile so that a cancel() from another thread is seen while addTracks
         * runs, and the state queries read the latest values.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        /**
         * Leaves id and name null, so build() takes the station key and owner from the alternative
         * fields.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            // The arrays are parallel: files.length bounds the loop, and titles, descriptions and
            // types are read at the same index, so each must be at least as long. A cancel stops
            // further tracks from being added but keeps those already added.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // Tracks from arrays get null artist, album and year.
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.AudioType.parse(types[i]),
                        null, null, null));
            }
            return this;
        }

        public Playlist build() {
            // first() takes the first non-null alternative; for example, with name and path null
            // and folder set, folder wins over key.
            String station = first(name, path, folder, key, storageKey);
            // The station key becomes both the name and the folder of the playlist; if every owner
            // alternative is null, the id is null.
            Playlist playlist = new Playlist(first(id, ownerClassName, className, playlistId, owner, ownerName,
                    activityClassName), station, station, items);
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            // The expander is marked finished even if it was cancelled; build() does not check
            // cancelled and returns whatever tracks were added.
            finished = true;
            return playlist;
        }

        private static String first(String... names) {
            for (String name : names) {
                if (name != null) {
                    return name;
                }
            }
            return null;
        }

        /**
         * Only the flag is set here; an addTracks loop in progress sees it before its next track.
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Pending means no addTracks call yet and not cancelled; running means addTracks was
         * called, build() not yet, and not cancelled.
         */
        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return started && !finished && !cancelled;
        }

        // Other names callers use.
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) { return addTracks(context, filesRes, titlesRes, descriptionsRes, typesRes); }
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) { return addTracks(context, filesRes, titlesRes, descriptionsRes, typesRes); }
        public PlaylistExpander withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) { return addTracks(context, filesRes, titlesRes, descriptionsRes, typesRes); }
        public PlaylistExpander setTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) { return addTracks(context, filesRes, titlesRes, descriptionsRes, typesRes); }
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) { return addTracks(files, titles, descriptions, types); }
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) { return addTracks(files, titles, descriptions, types); }
        public PlaylistExpander withResources(String[] files, String[] titles, String[] descriptions, String[] types) { return addTracks(files, titles, descriptions, types); }
        public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] types) { return addTracks(files, titles, descriptions, types); }
        public Playlist toPlaylist() { return build(); }
        public Playlist expand() { return build(); }
        public Playlist getResult() { return build(); }
        public Playlist getPlaylist() { return build(); }
        public boolean isStarted() { return isPending() || isRunning(); }
        public boolean isExpanding() { return isPending() || isRunning(); }
        public boolean isBuilding() { return isPending() || isRunning(); }
        public boolean isActive() { return isPending() || isRunning(); }
        public void destroy() { cancel(); }
    }

    /**
     * Reads and writes a playlist as JSON in an app-private file, stamped with the save time.
     */
    public static class PlaylistLoader {
        /**
         * The state moves from PENDING to RUNNING on load() or save(), then to DONE or FAILED.
         * Once CANCELLING or CANCELLED is written here, finish() and fail() leave it unchanged.
         */
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLING, CANCELLED }

        /**
         * Volatile so that a state written from another thread, such as a cancel, is seen by the
         * loop in load().
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Save time in ms, read by load(). */
        public long timestamp;

        /**
         * Set only by the one-argument constructor and read by save().
         */
        private Playlist playlist;
        /**
         * Holds the parsed file from the last successful load() for createPlaylist(); it is set
         * back to null after a failed parse.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its save time. An I/O error is thrown (a missing file as
         * FileNotFoundException); content that is not a saved playlist sets the state FAILED.
         */
        public void load(Context context, String file) throws IOException {
            // A loader that is already cancelled does no I/O and leaves its state unchanged.
            if (!start()) {
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                InputStream in = context.openFileInput(file);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // Cancellation is checked after each read of up to 8192 bytes, so a cancel
                    // stops the copy between chunks.
                    while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // An I/O failure sets DONE (unless cancelled) before rethrowing, so hasFailed()
                // stays false for it; only bad content gives FAILED.
                finish();
                throw e;
            }
            // A cancel during the read returns without parsing, which keeps json from any earlier
            // load.
            if (isCancelled()) {
                return;
            }
            try {
                // The bytes are decoded as UTF-8 only after the whole file is read, so a
                // multi-byte character split across buffers still decodes correctly.
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a numeric timestamp counts as not a saved playlist.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                json = null;
                fail();
                return;
            }
            finish();
        }

        /** Makes the playlist from what load() read. */
        public Playlist createPlaylist(Context context) throws IOException {
            // Works only after a load() that parsed, so the call order is load() and then
            // createPlaylist().
            if (json == null) {
                throw new IOException("nothing loaded");
            }
            try {
                JSONObject list = json.getJSONObject("playlist");
                JSONArray array = list.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // Missing optional fields become null, but type is required, so an item
                    // without it throws.
                    items.add(new AudioItem(item.optString("uri", null), item.optString("title", null),
                            item.optString("description", null), AudioItem.AudioType.parse(item.getString("type")),
                            item.optString("artist", null), item.optString("album", null), item.optString("year", null)));
                }
                // Id, name and folder may be null if absent. shuffleMode and repeatMode must name
                // enum constants, or valueOf's IllegalArgumentException is wrapped as an
                // IOException below.
                Playlist result = new Playlist(list.optString("id", null), list.optString("name", null),
                        list.optString("folder", null), items);
                result.shuffleMode = ShuffleMode.valueOf(list.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(list.getString("repeatMode"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String file) throws IOException {
            if (!start()) {
                return;
            }
            try {
                JSONArray array = new JSONArray();
                // Each item is written with the same keys createPlaylist() reads, and its type by
                // enum name, so a saved file loads back.
                for (AudioItem item : playlist.items) {
                    // JSONObject.put leaves a null field out of the object, and optString(...,
                    // null) reads it back as null.
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject list = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("items", array);
                // The stamp is taken just before writing, and load() reads it back into timestamp.
                timestamp = System.currentTimeMillis();
                JSONObject root = new JSONObject().put("timestamp", timestamp).put("playlist", list);
                // MODE_PRIVATE replaces any existing file of that name in the app's files
                // directory.
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(root.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // This runs on success and on exceptions alike, so a save ends in DONE unless
                // cancelled, and errors reach the caller only as the thrown exception.
                finish();
            }
        }

        private boolean start() {
            // Refuses to run once cancelled; otherwise it marks RUNNING, so a loader can be reused
            // for another call after DONE or FAILED.
            if (isCancelled()) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private void finish() {
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        private void fail() {
            if (!isCancelled()) {
                state = LoaderState.FAILED;
            }
        }

        public boolean isCancelled() {
            // CANCELLING counts as cancelled too, so it stops the loop and state changes just as
            // CANCELLED does.
            return state == LoaderState.CANCELLED || state == LoaderState.CANCELLING;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        // Other names callers use.
        public void open(Context context, String file) throws IOException { load(context, file); }
        public void read(Context context, String file) throws IOException { load(context, file); }
        public void readFile(Context context, String file) throws IOException { load(context, file); }
        public void readFrom(Context context, String file) throws IOException { load(context, file); }
        public void readHeader(Context context, String file) throws IOException { load(context, file); }
        public Playlist getPlaylist(Context context) throws IOException { return createPlaylist(context); }
        public Playlist toPlaylist(Context context) throws IOException { return createPlaylist(context); }
        public Playlist read(Context context) throws IOException { return createPlaylist(context); }
        public Playlist readPlaylist(Context context) throws IOException { return createPlaylist(context); }
        public Playlist buildPlaylist(Context context) throws IOException { return createPlaylist(context); }
        public Playlist build(Context context) throws IOException { return createPlaylist(context); }
        public Playlist load(Context context) throws IOException { return createPlaylist(context); }
        public Playlist parse(Context context) throws IOException { return createPlaylist(context); }
        public void write(Context context, String file) throws IOException { save(context, file); }
        public void writeFile(Context context, String file) throws IOException { save(context, file); }
        public void writeTo(Context context, String file) throws IOException { save(context, file); }
        public boolean isFailed() { return hasFailed(); }
        public boolean hasError() { return hasFailed(); }
        public boolean isStopped() { return hasFailed(); }
        public boolean isError() { return hasFailed(); }
        public boolean isSuperseded() { return hasFailed(); }
        public boolean isStarted() { return isPending() || isRunning(); }
        public boolean isLoading() { return isPending() || isRunning(); }
        public boolean isSaving() { return isPending() || isRunning(); }
        public boolean isParsing() { return isPending() || isRunning(); }
        public boolean isActive() { return isPending() || isRunning(); }
        public boolean isStopping() { return isPending() || isRunning(); }
        public boolean isReading() { return isPending() || isRunning(); }
        public boolean isWriting() { return isPending() || isRunning(); }
    }
}
