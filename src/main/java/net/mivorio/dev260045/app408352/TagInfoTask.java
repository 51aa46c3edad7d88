/*
 * Base for tag reading tasks: subclasses open a MediaMetadataRetriever in doInBackground and use
 * readTags and release, while onPostExecute routes the result. Exactly one of listener and
 * callback is set, depending on the constructor used.
 */
package net.mivorio.dev260045.app408352;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The part AssetInfoTask and StreamInfoTask share: the tag read and its delivery on the UI thread,
 * to a TrackInfoListener, or as TrackInfo2.empty() to a screen whose file path shows title and
 * description only.
 */
abstract class TagInfoTask<P> extends TrackInfoTask<P, TrackInfo> {
    final TrackInfoListener listener;
    private final StreamInfoTask2.ResultCallback callback;

    TagInfoTask(TrackInfoListener listener) {
        this.listener = listener;
        this.callback = null;
    }

    TagInfoTask(StreamInfoTask2.ResultCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null) {
            // DATE looks like 20080101T000000.000Z
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            // Keeps the leading four characters as the year, e.g. 2008; a missing or shorter date
            // gives null, which TrackInfo turns into "".
            year = date != null && date.length() >= 4 ? date.substring(0, 4) : null;
        }
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // A failing release is swallowed so it never replaces the task's result or exception.
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (listener != null) {
            listener.onTrackInfo(info);
        } else {
            // Callback screens get TrackInfo2.empty() whatever was read.
            callback.onResult(TrackInfo2.empty());
        }
    }
}
