/*
 * Static cache switches that callers read in place of stored settings; every method returns the
 * constant true, and the class cannot be instantiated.
 */
package net.mivorio.dev260045.app408352;

/**
 * The cache settings. The app has no screen to change them, so each stays at its default, on.
 */
public final class CacheSettings {
    /**
     * The private constructor means only the static methods are used.
     */
    private CacheSettings() {
    }

    /** Downloading into and deleting from the cache is allowed. */
    public static boolean isDownloadAllowed() {
        return true;
    }

    /** Cached files may be used; when off the sync tasks clear every cached flag. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** QUEUED items are downloaded by the sync tasks. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
