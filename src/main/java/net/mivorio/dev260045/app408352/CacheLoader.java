/*
 * Declares only the nested StatusListener callback, which takes a key and its new state.
 */
package net.mivorio.dev260045.app408352;

/**
 * Implemented by AudioCacheService. A StatusListener hears of every item state change in a cache
 * map.
 */
public interface CacheLoader {
    interface StatusListener {
        void setItemStatus(String key, CacheItem.CacheState state);
    }
}
