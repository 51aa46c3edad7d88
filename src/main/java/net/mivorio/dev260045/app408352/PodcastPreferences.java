/*
 * Returns PlayerType.STREAM for any context; the context argument is never read.
 */
package net.mivorio.dev260045.app408352;

import android.content.Context;

/**
 * The player settings the station screens read in onStart.
 */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
