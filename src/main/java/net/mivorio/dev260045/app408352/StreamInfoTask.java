/*
 * Background tag read for a remote or local audio path; the result goes to
 * TagInfoTask.onPostExecute on the UI thread.
 */
package net.mivorio.dev260045.app408352;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a remote (http/https) or local file; delivers null when they cannot be read.
 */
public class StreamInfoTask extends TagInfoTask<String> {
    public StreamInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    /** For screens whose file path shows title and description only: reports TrackInfo2.empty(). */
    public StreamInfoTask(StreamInfoTask2.ResultCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Callback-only tasks skip the read; onPostExecute then reports TrackInfo2.empty().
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
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Released on every path, including failures.
            release(retriever);
        }
    }
}
