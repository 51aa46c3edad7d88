/*
 * Keeps a key-to-CacheItem table guarded by the object's monitor. Setters create the entry on
 * first use through entry(), while getters return NONE, an empty path or CacheItem.empty() for
 * unknown keys. save and load use a flat binary record per item, and merge joins two maps by
 * ranking their items. getDirectory and generatePath read the directory that initDirectory stores
 * in a static shared by all maps.
 */
package net.mivorio.dev260045.app408352;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache state of the tracks, one CacheItem per key (the track URL). Thread-safe: it is used
 * from the main thread, the cache services' workers and the screens' sync tasks. Items handed out
 * are copies. Listeners are called outside the lock.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String filepath, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * volatile, so a directory set on one thread is seen by the service worker threads.
     */
    private static volatile String defaultDirectory;

    /**
     * statusListener is read once into a local before the call, so clearing it on another thread
     * cannot cause a call on null.
     */
    public volatile CacheLoader.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Downloads go to the app's music folder on external storage, or to its private files when
     * there is none.
     */
    static void initDirectory(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        // getExternalFilesDir returns null when external storage is unavailable; the app's
        // internal files folder is used then.
        defaultDirectory = (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
    }

    public String getDirectory() {
        return defaultDirectory;
    }

    /**
     * Get-or-create for the setters; callers already hold the lock.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Only the write holds the lock; the listener runs after it is released, so a listener that
     * calls back into the map is not holding the monitor while it runs.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            entry(key).state = state;
        }
        CacheLoader.StatusListener listener = statusListener;
        if (listener != null) {
            listener.setItemStatus(key, state);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setFlag(String key, boolean flag) {
        entry(key).cached = flag;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public synchronized void setPath(String key, String path) {
        entry(key).fileName = path;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    public synchronized boolean isAvailable(String key) {
        CacheItem item = items.get(key);
        // All three must hold: the flag, a non-null path and a non-empty path; a loaded item whose
        // path was written as "" counts as unavailable.
        return item != null && item.cached && item.fileName != null && item.fileName.length() > 0;
    }

    /** True when the map holds an entry for the key, whatever its state. */
    public synchronized boolean isDownloaded(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * A new path in the download directory, named after the URL's last segment (extension kept),
     * that neither exists nor is stored for another item.
     */
    public synchronized String generatePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = (name == null || name.length() == 0) ? "audio"
                : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // dot > 0 treats a name with only a leading dot, such as ".mp3", as all base and no
        // extension.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        String path = new File(getDirectory(), name).getAbsolutePath();
        // Counts up to the first free name: if "song.mp3" exists and "song-1.mp3" is stored for an
        // item, the result is "song-2.mp3"; the stored check covers downloads whose file is not
        // written yet.
        for (int i = 1; new File(path).exists() || isStoredPath(path); i++) {
            path = new File(getDirectory(), base + "-" + i + ext).getAbsolutePath();
        }
        return path;
    }

    private boolean isStoredPath(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This map absorbs other: keys missing here are copied, and for keys in both the more advanced
     * item (file present, else DOWNLOADED) wins.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        // The other map is copied under its own lock and merged under this one, so the two
        // monitors are never held together and two maps merging into each other cannot deadlock.
        synchronized (other) {
            theirs = new HashMap<>(other.items);
            for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
                e.setValue(e.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                // A tie keeps this map's item; for example, two DOWNLOADED items without the flag
                // (rank 1 each) leave the existing one.
                if (mine == null || rank(e.getValue()) > rank(mine)) {
                    items.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    private static int rank(CacheItem item) {
        // 2 for a file flagged present, 1 for DOWNLOADED without the flag, 0 for anything else.
        return item.cached ? 2 : item.state == CacheItem.CacheState.DOWNLOADED ? 1 : 0;
    }

    /** Writes the map to the app-private file name. */
    public synchronized void save(Context context, String name) throws IOException {
        DataOutputStream out = new DataOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE));
        try {
            write(out);
        } finally {
            out.close();
        }
    }

    private void write(DataOutputStream out) throws IOException {
        // The count comes first so that load knows how many records follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
            // writeUTF throws on null, so a missing path is written as "" and load reads it back
            // as "", not null.
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /** Adds the entries of the app-private file name; a missing file throws FileNotFoundException. */
    public synchronized void load(Context context, String name) throws IOException {
        DataInputStream in = new DataInputStream(context.openFileInput(name));
        try {
            // Records are merged into existing entries through entry(). A state name unknown to
            // CacheState makes valueOf throw IllegalArgumentException, and a short file throws
            // EOFException; either way the records read so far stay in the map.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = entry(in.readUTF());
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
            }
        } finally {
            in.close();
        }
    }
}
