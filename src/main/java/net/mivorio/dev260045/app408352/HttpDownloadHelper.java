/*
 * Downloads over HTTP in two steps: openConnection() configures a GET connection, a caller may
 * test its Content-Type with hasUnacceptableContentType(), and downloadToFile() streams the body
 * to disk. The download writes to a sibling .part file and renames it only after the whole body is
 * read, so the target path appears only once the body is complete. Progress goes through the
 * callback, which also decides cancellation. The connection is disconnected on every exit path of
 * downloadToFile().
 */
package net.mivorio.dev260045.app408352;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP GET of a file to disk, with progress and cancel through a DownloadProgressCallback.
 */
public final class HttpDownloadHelper {
    public interface DownloadProgressCallback {
        int getUpdateThreshold();

        /** @return true to cancel the download. */
        boolean onProgress(long amount);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloadHelper() {
    }

    /**
     * A GET connection with the given Accept header and extra headers (may be null); redirects
     * are followed. Never returns null.
     */
    public static HttpURLConnection openConnection(String url, String accept,
                                                   Map<String, String> headers, int connectMs,
                                                   int readMs) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // A non-HTTP scheme gives a different connection type, so it is rejected here rather than
        // cast.
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        HttpURLConnection http = (HttpURLConnection) connection;
        http.setInstanceFollowRedirects(true);
        http.setConnectTimeout(connectMs);
        http.setReadTimeout(readMs);
        if (accept != null) {
            http.setRequestProperty("Accept", accept);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                http.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return http;
    }

    /**
     * Compares the media type without its parameters, ignoring case. A response without a
     * Content-Type is acceptable.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection,
                                                     Collection<String> mimeTypes) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        // getContentType() may carry parameters; for example "audio/mpeg; charset=x" is cut to
        // "audio/mpeg" before the comparison.
        int semicolon = type.indexOf(';');
        type = (semicolon >= 0 ? type.substring(0, semicolon) : type).trim();
        // The collection holds the rejected types, so a match means unacceptable.
        for (String mimeType : mimeTypes) {
            if (mimeType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to a temporary file beside {@code to} and renames it when
     * complete. A non-2xx response throws. If the callback asks to cancel, the partial file is
     * deleted and this returns normally.
     */
    public static void downloadToFile(HttpURLConnection connection, File to,
                                      DownloadProgressCallback callback) throws IOException {
        try {
            int code = connection.getResponseCode();
            // Integer division picks the status class: 200 to 299 give 2, so 204 passes while 304
            // or 404 throw.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage()
                        + ": " + connection.getURL());
            }
            int length = connection.getContentLength();
            // getContentLength() is -1 when the length is unknown, so setTotalBytes is only called
            // for a positive length.
            if (length > 0) {
                callback.setTotalBytes(length);
            }
            File part = new File(to.getPath() + ".part");
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long amount = 0;
                // next is the byte count at which the next progress report is due. With a
                // threshold of 65536, the first report comes once at least 65536 bytes are
                // written, and the next at that amount plus another threshold.
                long next = callback.getUpdateThreshold();
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    amount += n;
                    if (amount >= next) {
                        if (callback.onProgress(amount)) {
                            // On cancel, complete stays false, so the finally block closes both
                            // streams and deletes the partial file.
                            return;
                        }
                        next = amount + callback.getUpdateThreshold();
                    }
                }
                // The output is closed before the rename so that all bytes are flushed; the second
                // close in finally then has no further effect.
                out.close();
                if (!part.renameTo(to)) {
                    throw new IOException("Unable to rename " + part + " to " + to);
                }
                complete = true;
            } finally {
                in.close();
                out.close();
                // Any exception or cancel before the rename leaves complete false, and the .part
                // file is removed.
                if (!complete) {
                    part.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
