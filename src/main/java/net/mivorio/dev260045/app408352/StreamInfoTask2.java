/*
 * AsyncTask that derives the status page URL from a stream URL, fetches it with timeouts and a
 * browser user agent, reads at most 4096 bytes and parses them into a TrackInfo2. doInBackground
 * records url and errorCode in fields, and onPostExecute reads them on the UI thread to choose
 * between onError and onResult.
 */
package net.mivorio.dev260045.app408352;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast v1 status page (/7.html) and reports it on the UI thread.
 * Error codes: -1 no connection, I/O error or HTTP status other than 200; -2 timeout or interrupted;
 * -3 the answer is not a 7.html body. A failure is reported by onError, then onResult(TrackInfo2.empty()).
 */
public class StreamInfoTask2 extends TrackInfoTask<String, TrackInfo2> {
    public interface ResultCallback {
        void onResult(TrackInfo2 info);

        void onError(String url, int code);
    }

    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_BYTES = 4096;

    private final ResultCallback callback;
    private String url;
    private int errorCode;

    public StreamInfoTask2(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo2 doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // A v1 server sends the audio stream instead of the page to a client that is not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -1;
                return null;
            }
            return TrackInfo2.parse(read(connection.getInputStream()));
        } catch (InterruptedIOException e) {
            // Timeouts raise SocketTimeoutException, an InterruptedIOException, so they land here
            // before the general IOException catch.
            errorCode = -2;
        } catch (IOException e) {
            errorCode = -1;
        } catch (IllegalArgumentException e) {
            // Also catches NumberFormatException from TrackInfo2.parse, since it is an
            // IllegalArgumentException, so non-numeric counters give -3 too.
            errorCode = -3;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Each read is capped at the space left, e.g. at 3500 bytes it asks for at most 596,
            // so the body never grows past 4096 bytes.
            while (out.size() < MAX_BYTES && (n = in.read(buffer, 0, Math.min(buffer.length, MAX_BYTES - out.size()))) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        if (info == null) {
            callback.onError(url, errorCode);
            info = TrackInfo2.empty();
        }
        callback.onResult(info);
    }
}
