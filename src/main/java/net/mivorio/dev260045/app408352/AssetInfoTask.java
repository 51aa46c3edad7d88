/*
 * Reads one bundled file's tags: doInBackground takes the file's descriptor, points a
 * MediaMetadataRetriever at its byte range, and leaves readTags and release from TagInfoTask to
 * build the TrackInfo and free the retriever. The outer finally closes the descriptor on every
 * path.
 */
package net.mivorio.dev260045.app408352;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled (asset) file; delivers null when they cannot be read.
 */
public class AssetInfoTask extends TagInfoTask<AssetFileDescriptor> {
    public AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    /** For screens whose file path shows title and description only: reports TrackInfo2.empty(). */
    public AssetInfoTask(StreamInfoTask2.ResultCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        try {
            // With no listener the retriever is never created, and the descriptor is still closed.
            if (listener == null) {
                return null;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // An asset is a slice of the packaged file, so the offset and length limit reading
                // to that track.
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                return readTags(retriever);
            } catch (RuntimeException e) {
                // Unreadable data makes setDataSource throw a RuntimeException such as
                // IllegalArgumentException, which ends here as null.
                return null;
            } finally {
                release(retriever);
            }
        } finally {
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }
}
