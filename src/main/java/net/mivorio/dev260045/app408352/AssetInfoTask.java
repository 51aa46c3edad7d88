package net.mivorio.dev260045.app408352;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled (asset) file; delivers null when they cannot be read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;
    private final StreamInfoTask2.ResultCallback callback;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
        this.callback = null;
    }

    /** For screens whose file path shows title and description only: reports TrackInfo2.empty(). */
    public AssetInfoTask(StreamInfoTask2.ResultCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        try {
            if (listener == null) {
                return null;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                return readTags(retriever);
            } catch (RuntimeException e) {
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

    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null) {
            // DATE looks like 20080101T000000.000Z
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            year = date != null && date.length() >= 4 ? date.substring(0, 4) : null;
        }
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (listener != null) {
            listener.onTrackInfo(info);
        } else {
            callback.onResult(TrackInfo2.empty());
        }
    }
}
