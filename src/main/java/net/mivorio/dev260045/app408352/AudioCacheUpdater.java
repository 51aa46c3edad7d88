/*
 * Applies one finished download to a cache map and saves it. The map comes from
 * AudioCacheService's registry when one is registered, so the registered map and the file agree;
 * otherwise it is read from disk, or starts empty when there is no file. Any other failure skips
 * the save and replies ERROR.
 */
package net.mivorio.dev260045.app408352;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Records a finished download in a cache file other than AudioCacheService's current one
 * (action SET_DOWNLOADED): item KEY gets the file PATH, is flagged present and DOWNLOADED, and
 * AUDIO_CACHE_FILENAME is saved. Works on the registered map of that name, else on the file.
 * Broadcasts SAVED (or ERROR) with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Enters the foreground with the saver's notification before the base class queues the
        // request.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(
                "net.mivorio.dev260045.app408352.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.KEY");
        String path = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.PATH");
        String result = "SAVED";
        try {
            // A registered map is changed in place, so everything else holding it sees the
            // download at once.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    // Only a missing file is tolerated here; corrupt data reaches the outer catch
                    // and ends as ERROR with nothing saved.
                    map.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A new cache file.
                }
            }
            map.setPath(key, path);
            map.setFlag(key, true);
            // setStatus comes last because it is the call that notifies a status listener, so path
            // and flag are already set when the listener runs.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent(
                "net.mivorio.dev260045.app408352.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoing every request extra returns KEY and PATH to the receiver.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
