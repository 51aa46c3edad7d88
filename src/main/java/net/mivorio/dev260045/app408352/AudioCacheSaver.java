/*
 * Saves a registered map in the background: onStartCommand brings the service to the foreground
 * before the base class queues the intent, then onHandleIntent looks up the map by file name and
 * writes it. ERROR covers both an unregistered name and a failed write. buildNotification is also
 * used by AudioCacheUpdater.
 */
package net.mivorio.dev260045.app408352;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that app-private
 * file, in the foreground, then broadcasts SAVED (or ERROR) with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioService's 1 and AudioCacheUpdater's 3.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the cache services' foreground work, on AudioCacheService's channel. */
    static Notification buildNotification(Context context) {
        // "audio_cache" is the channel AudioService creates in its onCreate.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_downloading))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /** Started with startForegroundService, so it enters the foreground at once. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs before super, which only queues the intent for the worker, because
        // the system expects a service started with startForegroundService to call it soon after
        // starting.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.FILENAME");
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // A null map (nothing registered under that name) leaves the result as ERROR and does not
        // touch the file.
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(
                "net.mivorio.dev260045.app408352.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name is echoed back, whereas the loader and the updater copy all request
        // extras.
        reply.putExtra("net.mivorio.dev260045.app408352.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
