/*
 * Each request runs on IntentService's single worker thread, so loads happen one at a time. The
 * reply's action is PREFIX plus LOADED, FILE_NOT_FOUND or ERROR.
 */
package net.mivorio.dev260045.app408352;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the app-private cache file FILENAME into a new AudioCacheMap, registers it under that
 * name with AudioCacheService.putCache, then broadcasts LOADED (or FILE_NOT_FOUND, ERROR). The
 * result echoes the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "net.mivorio.dev260045.app408352.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.FILENAME");
        String result = "LOADED";
        try {
            // A fresh map is filled and registered only when load finishes, so a failed read never
            // replaces the map already registered under that name.
            AudioCacheMap map = new AudioCacheMap(null);
            map.load(this, filename);
            AudioCacheService.putCache(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // For example, a missing file gives the action PREFIX + "FILE_NOT_FOUND".
        Intent reply = new Intent(PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so a receiver can match the reply to its request by
        // FILENAME.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
