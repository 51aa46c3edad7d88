package net.mivorio.dev260045.app408352;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a remote (http/https) or local file; delivers null when they cannot be read.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;
    private final StreamInfoTask2.ResultCallback callback;

    public StreamInfoTask(TrackInfoListener listener) {
        this.listener = listener;
        this.callback = null;
    }

    /** For screens whose file path shows title and description only: reports TrackInfo2.empty(). */
    public StreamInfoTask(StreamInfoTask2.ResultCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        if (listener == null) {
            return null;
        }
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url.startsWith("file:") ? Uri.parse(url).getPath() : url);
            }
            return AssetInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            AssetInfoTask.release(retriever);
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
