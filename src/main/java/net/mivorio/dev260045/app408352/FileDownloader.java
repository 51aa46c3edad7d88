package net.mivorio.dev260045.app408352;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * IntentService which handles downloading a file in the background. Broadcasts are made on events
 * like progress and finished to allow interested parties to receive updates.
 */
public class FileDownloader extends IntentService {

    /**
     * Action to cancel an existing download.
     * <p>
     * Parameters:
     * - {@link #EXTRA_FROM_URI}
     * - {@link #EXTRA_TIMESTAMP}
     */
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app408352.FileDownloader.action.CANCEL";

    /**
     * Action broadcast when the download is in progress. A progress bar can be updated
     * for example.
     * <p>
     * Parameters:
     * - {@link #EXTRA_FROM_URI}
     * - {@link #EXTRA_PROGRESS_BYTES}
     * - {@link #EXTRA_TOTAL_BYTES}
     */
    public static final String BROADCAST_PROGRESS = "net.mivorio.dev260045.app408352.FileDownloader.broadcast.PROGRESS";
    /**
     * Action broadcast when the file has finished downloading.
     * <p>
     * Parameters:
     * - {@link #EXTRA_FROM_URI}
     * - {@link #EXTRA_TO_PATH}
     */
    public static final String BROADCAST_DOWNLOADED = "net.mivorio.dev260045.app408352.FileDownloader.broadcast.DOWNLOADED";
    /**
     * Action broadcast when the file is downloading
     * <p>
     * Parameters:
     * - {@link #EXTRA_FROM_URI}
     * - {@link #EXTRA_TO_PATH}
     */
    public static final String BROADCAST_DOWNLOADING = "net.mivorio.dev260045.app408352.FileDownloader.broadcast.DOWNLOADING";
    /**
     * Action broadcast when an error occurs during download.
     * <p>
     * Parameters:
     * - {@link #EXTRA_FROM_URI}
     * - {@link #EXTRA_ERROR_MESSAGE}
     */
    public static final String BROADCAST_ERROR = "net.mivorio.dev260045.app408352.FileDownloader.broadcast.ERROR";
    /**
     * Action broadcast when the download is canceled.
     * <p>
     * Parameters:
     * - {@link #EXTRA_FROM_URI}
     */
    public static final String BROADCAST_CANCELLED = "net.mivorio.dev260045.app408352.FileDownloader.broadcast.CANCELLED";

    /**
     * Optional extra string containing the file URI to download from. Required on download.
     */
    public static final String EXTRA_FROM_URI = "net.mivorio.dev260045.app408352.extra.FROM_URI";
    /**
     * Optional extra string containing the file path on the file system to download to.
     * Required on download.
     */
    public static final String EXTRA_TO_PATH = "net.mivorio.dev260045.app408352.extra.TO_PATH";
    /**
     * Optional extra long containing the request timestamp. A cancel request is only honoured
     * if its timestamp is not older than the timestamp of the current download.
     */
    private static final String EXTRA_TIMESTAMP = "net.mivorio.dev260045.app408352.extra.TIMESTAMP";
    /**
     * Extra long containing the number of bytes downloaded so far.
     */
    public static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev260045.app408352.extra.PROGRESS_BYTES";
    /**
     * Extra long containing the total bytes expected to be downloaded.
     */
    public static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev260045.app408352.extra.TOTAL_BYTES";
    /**
     * Optional extra string containing the error message.
     */
    public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE";
    /**
     * Optional extra string containing the Accept header value.
     */
    private static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev260045.app408352.extra.ACCEPT_HEADER";
    /**
     * Optional extra string list containing unacceptable content mime-types.
     */
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev260045.app408352.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Optional extra boolean indicating whether an existing file should be overwritten.
     * <p>
     * Default is true.
     */
    private static final String EXTRA_OVERWRITE = "net.mivorio.dev260045.app408352.extra.OVERWRITE";

    /**
     * Replaced for every download. Cancel requests and onDestroy set its flag so the running
     * download stops at its next progress callback.
     */
    DownloadProgressListener progressListener;
    /**
     * Local broadcast manager to broadcast results
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Cancelable flag indicates a cancel has been requested
     */
    private volatile boolean cancelled;
    /**
     * fromUri and timestamp are written on the worker thread and read in onStartCommand on the
     * main thread to match cancel requests, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * URLs whose cancel arrived while they waited in the queue. Each entry lives until the cancel
     * intent itself, queued behind them, is handled.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads the file at {@code uri} and saves to {@code toPath} which can be file or
     * directory. May return null if the download failed.
     */
    private File downloadFile(String uri, String toPath, String acceptHeader,
                              Collection<String> unacceptableContentTypes, boolean overwrite,
                              Intent sourceIntent) {
        if (uri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            String toFileName = URLUtil.guessFileName(uri, null, null);
            if (toFileName == null) {
                throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, toFileName);
        }
        // When not overwriting, an existing file is returned as is, with no DOWNLOADING broadcast.
        // onHandleIntent then reports it as DOWNLOADED.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        //Acquire a wifi lock while downloading
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                "Mivorio-FileDownloader");

        // The outer finally releases the wifi lock on success, on an IOException and on any
        // unchecked exception.
        try {
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release below frees the lock however
                    // many times it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                //Notify listeners that the download has started
                Intent intent = new Intent();
                intent.setAction(BROADCAST_DOWNLOADING);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    // Caller extras go in first so the FROM_URI and resolved TO_PATH put below
                    // override any same-keyed values.
                    intent.putExtras(sourceIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
                broadcastManager.sendBroadcast(intent);

                // The listener gets its own copy of the source intent for its progress broadcasts.
                progressListener = new DownloadProgressListener(uri, new Intent(sourceIntent));
                DownloadProgressListener listener = progressListener;
                if (uri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                //Connect timeout 30 s, read timeout 60 s
                HttpURLConnection connection = HttpDownloadHelper.openConnection(uri, acceptHeader,
                        null, 30000, 60000);
                if (connection != null) {
                    if (unacceptableContentTypes != null
                            && HttpDownloadHelper.hasUnacceptableContentType(connection,
                            unacceptableContentTypes)) {
                        // FileNotFoundException is an IOException, so this ends in the catch
                        // below: an error broadcast and a null result.
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpDownloadHelper.downloadToFile(connection, toFile, listener);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                broadcastError(uri, ex.getMessage(), sourceIntent);
                // A null result stops onHandleIntent from broadcasting DOWNLOADED.
                toFile = null;
            }
        } finally {
            // isHeld guards the case where acquire failed above.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return toFile;
    }

    private void broadcastCancelled(String uri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String uri, String message, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so an in-flight download stops at the next progress callback and
        // onHandleIntent reports it as cancelled.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent sourceIntent) {
        if (ACTION_CANCEL.equals(sourceIntent.getAction())) {
            cancelledUris.remove(sourceIntent.getStringExtra(EXTRA_FROM_URI));
            return;
        }
        cancelled = false;
        // Stored in fields before downloading so onStartCommand can match cancel requests against
        // the current download.
        fromUri = sourceIntent.getStringExtra(EXTRA_FROM_URI);
        timestamp = sourceIntent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = sourceIntent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = sourceIntent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableContentTypes = sourceIntent.getStringArrayListExtra(
                EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = sourceIntent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (cancelledUris.contains(fromUri)) {
            broadcastCancelled(fromUri, sourceIntent);
            return;
        }

        // The error broadcast may carry a null FROM_URI when the URI itself was missing.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), sourceIntent);
            return;
        }

        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableContentTypes,
                overwrite, sourceIntent);
        // Cancellation is checked first, so a cancelled download that still produced a file
        // reports CANCELLED, not DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(fromUri, sourceIntent);
        } else if (downloadedFile != null) {
            //Notify listeners that the download has finished
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (sourceIntent != null) {
                intent.putExtras(sourceIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, downloadedFile.getAbsolutePath());
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may still be busy on the worker
        // thread, so a cancel takes effect without waiting behind the running download in the
        // queue.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelFromUrl = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Timestamps are compared only when both are non-zero, since 0 means none was
                // given. With a download at 1500, a cancel at 1000 is ignored as stale and a
                // cancel at 2000 is honoured.
                boolean gotTimestamp = (cancelTimestamp != 0 && timestamp != 0);
                boolean timestampOk = !gotTimestamp || cancelTimestamp >= timestamp;
                // A null URL cancels whatever is running. An empty URL cancels nothing. Any other
                // URL cancels the current download when it is that one, else its queued download.
                if (cancelFromUrl == null || (cancelFromUrl.length() > 0 &&
                        cancelFromUrl.equals(fromUri) && timestampOk)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                } else if (cancelFromUrl.length() > 0 && !cancelFromUrl.equals(fromUri)) {
                    cancelledUris.add(cancelFromUrl);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * One listener per download. It relays progress along with the source intent's extras and
     * carries the cancel flag polled by the helper.
     */
    private final class DownloadProgressListener
            implements HttpDownloadHelper.DownloadProgressCallback {
        private String fromUri;
        private Intent sourceIntent;
        private long totalBytes;
        boolean cancelled;

        DownloadProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        /**
         * @return The threshold amount determines when the listener will be updated about the
         * progress. Ensure that the amount is not too small so onProgress() isn't called too many
         * times.
         */
        @Override
        public final int getUpdateThreshold() {
            // 5% of the total, but at least 2 MiB. For 100,000,000 bytes the threshold is
            // 5,000,000. For 10,000,000 bytes or an unknown total of 0, it is 2,097,152.
            return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
        }

        /**
         * Called by {@link HttpDownloadHelper#downloadToFile(HttpURLConnection, File, HttpDownloadHelper.DownloadProgressCallback)}
         * when downloading in progress.
         *
         * @param amount Amount downloaded.
         * @return Return {@code true} to cancel the download.
         */
        @Override
        public final boolean onProgress(long amount) {
            // Once cancelled, no more progress is sent, and returning true asks the helper to
            // stop.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    intent.putExtras(sourceIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, amount);
                // totalBytes stays 0 until setTotalBytes is called.
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
