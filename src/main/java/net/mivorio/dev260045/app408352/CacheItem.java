/*
 * Holds the mutable state of one cached track: its state, cached flag, stored path and progress,
 * with copy() giving a separate instance with the same field values.
 */
package net.mivorio.dev260045.app408352;

/**
 * One entry of an AudioCacheMap, keyed by the track URL. cached means the downloaded file is
 * present; fileName is the stored path of that file.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean cached;
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field, so changing the copy leaves this item as it was.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.cached = cached;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
