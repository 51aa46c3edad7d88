/*
 * Runs as an Android service that keeps a working AudioCacheMap of audio items keyed by URI and
 * drives the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services by
 * intent, hearing back from them through four inner receivers registered in onCreate and removed
 * in onDestroy. Callers request downloads, cancels, deletes, saves and loads through the public
 * methods, a bound ServiceBinder or onStartCommand actions. Each download started here is counted
 * in activeDownloads and listed in pendingDownloads while a foreground notification shows, and the
 * end that brings the count to zero saves the map if changed and leaves foreground. A static map
 * shared by all instances holds AudioCacheMap objects by cache file name, and item status changes
 * are rebroadcast locally and mark the working map as unsaved.
 */
package net.mivorio.dev260045.app408352;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheLoader {
    /**
     * Name of the cache file whose map is the working cache; empty until a file is chosen. It is
     * sent with each download request and compared against the name coming back in the
     * downloader's broadcasts.
     */
    private String currentFilename = "";
    /**
     * A cache file name to load once the current save ends; the saver receiver hands it to
     * startLoader and then clears it, and startLoader clears it too when it starts that name.
     */
    private String pendingFilename = "";
    /**
     * Name the saver is writing. startSaver refuses another save of the same name until a SAVED,
     * CANCELLED or ERROR broadcast for it resets this to empty; onCreate and onDestroy reset it as
     * well.
     */
    private String savingFilename;
    /**
     * Name the loader is reading; startLoader refuses to start the same name again until a loader
     * broadcast for it resets this to empty.
     */
    private String loadingFilename;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Shared by every instance and created on first putCache. ConcurrentHashMap rejects null keys
     * and values, which is why putCache returns on an empty name and removes the entry for a null
     * instance.
     */
    private static Map<String, AudioCacheMap> cacheMap;
    /**
     * Downloads started by download() and not yet ended; kept at zero or above, and the decrement
     * that reaches zero saves the map if changed and stops foreground.
     */
    private int activeDownloads;
    /**
     * Wall-clock millis of the last status change, load or merge. isCacheChanged compares it with
     * lastSaveTime; for example a change at 5000 after a save at 4000 counts as unsaved.
     */
    private long lastChangeTime;
    /**
     * Set only on the saver's SAVED broadcast, so a cancelled or failed save leaves the map
     * counted as changed.
     */
    private long lastSaveTime;

    /**
     * Attached to every map the service works with; turns each deletion result into a DELETED
     * broadcast or an ERROR broadcast naming the file path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult( String key, String filepath, boolean result ) {
            if (result == true) {
                broadcastDeleted(key, filepath);
            } else {
                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, filepath));
            }
        }
    };

    /**
     * The working map. Field initializers run in textual order, so deleteListener above is already
     * set when this map is built, while statusListener below is not yet and is attached in
     * onCreate. The map is replaced by setCurrentCache and the loader receiver and nulled in
     * onDestroy.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Each status change stamps lastChangeTime, so the next saveCurrentCache writes the map, then
     * broadcasts STATUS_CHANGE with the state name and key and passes the change on to listener
     * when one is set.
     */
    private CacheLoader.StatusListener statusListener = new StatusListener() {
        @Override
        public void setItemStatus( String key, CacheItem.CacheState state ) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("net.mivorio.dev260045.app408352.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.mivorio.dev260045.app408352.extra.STATUS", state.name());
            intent.putExtra("net.mivorio.dev260045.app408352.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.setItemStatus(key, state);
            }
        }
    };

    /**
     * Keys of downloads started by download(). The set is created on first add and reset to null
     * once emptied, and isPending reads null as nothing pending.
     */
    private Set<String> pendingDownloads;

    private CacheLoader.StatusListener listener;

    /**
     * Empty or null names are ignored; a null instance removes the name instead of storing it.
     */
    public static void putCache( String uuid, AudioCacheMap instance ) {
        if ((uuid == null) || (uuid.length() == 0)) {
            return;
        }

        if (cacheMap == null) {
            cacheMap = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMap == null) {
            return;
        }

        if (instance != null) {
            cacheMap.put(uuid, instance);
        } else {
            cacheMap.remove(uuid);
        }
    }

    /**
     * Returns null for an empty name, or before any putCache has created the shared map.
     */
    public static AudioCacheMap getCache( String uuid ) {
        if ((uuid == null) || (uuid.length() == 0) || (cacheMap == null)) {
            return null;
        }
        return cacheMap.get(uuid);
    }

    /**
     * Writes the working map under currentFilename only when a status change or load is newer than
     * the last confirmed save.
     */
    private void saveCurrentCache() {
        if (isCacheChanged()) {
            long timeStamp = System.currentTimeMillis();
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Stores a notfound_ flag for the name in private preferences; loadFile reads the same key and
     * skips any name carrying it.
     */
    private static void markNotFound( Context context, String filename ) {
        if ((filename == null) || (filename.length() == 0)) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }

        editor.putBoolean("notfound_" + filename, true);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a loadFile made right after already sees the flag.
        editor.apply();
    }

    /**
     * Registers instance in the shared map under filename and starts AudioCacheSaver as a
     * foreground service with that name. An empty name, a null map or the name already being saved
     * is dropped.
     */
    private void startSaver( String filename, AudioCacheMap instance ) {
        if ((filename == null) || (filename.length() == 0) ||
                (instance == null) || (filename.equals(savingFilename))) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCache(filename, instance);
        intent.putExtra("net.mivorio.dev260045.app408352.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * If no map is registered for the name, a fresh one is registered and the loader is started to
     * fill it. Otherwise the registered map gets this service's listeners and becomes current.
     * When merge is set, the entries of the previous working map are folded into it, unless both
     * are the same object; with no registered map, the working map itself is registered instead
     * of a fresh one, so the loaded map absorbs it.
     */
    private void setCurrentCache( String filename, boolean merge ) {
        AudioCacheMap oldCache = getCache(filename);
        if (oldCache == null) {
            if (!merge || (cache == null)) {
                cache = new AudioCacheMap(deleteListener);
            }
            cache.statusListener = statusListener;
            putCache(filename, cache);
            // The loader's LOADED broadcast for this name calls setCurrentCache again with merge
            // set, which then takes the branch below, finding the entry registered just above.
            startLoader(filename);
        } else {
            oldCache.deleteListener = deleteListener;
            oldCache.statusListener = statusListener;
            if (merge) {
                if ((cache != null) && (oldCache != cache)) {
                    oldCache.merge(cache);
                }
            }
            // When merge is off, entries held only by the previous working map are not carried
            // over; that map stays wherever it was registered.
            cache = oldCache;
        }
        currentFilename = filename;
    }

    /**
     * Both times start at zero, so a new service reports no change until the first status change
     * or load.
     */
    private boolean isCacheChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once on the audio_cache channel that onCreate creates, then reused; download and the
     * PROGRESS handler set the text and progress on this shared builder before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder != null) {
            return notificationBuilder;
        }

        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory( NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon( android.R.drawable.stat_sys_download )
                .setTicker( "" )
                .setOnlyAlertOnce( true )
                .setOngoing( true )
                .setShowWhen( false );
        return notificationBuilder;
    }

    /**
     * Unlike saveCurrentCache, saves whether or not anything changed, and under the given name
     * rather than currentFilename.
     */
    private void saveCache(
            String filename
    ) {
        startSaver( filename, cache );
    }

    /**
     * ArraySet keeps one entry per key, so adding a key twice leaves a single entry; download
     * checks isPending before reaching this anyway.
     */
    private void addPending(
            String filename
    ) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add( filename );
    }

    /**
     * Passes the value to the working map and does nothing while there is none; setItemStatus and
     * setItemFlag follow the same rule.
     */
    @SuppressWarnings("WeakerAccess")
    public final void setProgress(
            String key,
            int progress
    ) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setItemStatus(
            String key,
            CacheItem.CacheState state
    ) {
        if (cache != null) {
            cache.setStatus( key, state);
        }
    }

    public final void setItemFlag(
            String key,
            boolean flag
    ) {
        if (cache != null) {
            cache.setFlag( key, flag );
        }
    }

    /**
     * Downloads without overwrite, without autoplay and with no autoplay intent.
     */
    @SuppressWarnings("WeakerAccess")
    public final boolean downloadFile(
            String key
    ) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, already on disk or now started, and false for
     * an empty key, no working map, or when CacheSettings forbids downloads. Starting counts the
     * download, puts the service in foreground, marks the item QUEUED and gives it a path before
     * FileDownloader is started.
     */
    public final boolean download(
            String key,
            boolean overwrite,
            boolean autoplay,
            PendingIntent autoplayIntent
    ) {
        // Checked before the other guards so a repeated request for a key already downloading
        // starts no second download and does not raise activeDownloads again.
        if (isPending(key)) {
            return true;
        }

        if ((cache == null) || (key == null) || (key.length() == 0)) {
            return false;
        }

        // A key the map lists as available only counts as cached when its file still exists; a
        // missing file falls through to a new download.
        if (!overwrite && cache.isAvailable( key )) {
            String filepath = cache.getPath(key);
            File file = new File( filepath );
            if (file.exists()) {
                cache.setStatus( key, CacheItem.CacheState.READY );

                // Notify the likely audio client the file is available.
                Intent intent = new Intent();
                intent.setAction("net.mivorio.dev260045.app408352.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", key);
                intent.putExtra("net.mivorio.dev260045.app408352.extra.TO_PATH", filepath);
                broadcastManager.sendBroadcast(intent);

                return true;
            }
        }

        // Checked after the cache hit, so a file already on disk is still reported when downloads
        // are not allowed.
        if (!CacheSettings.isDownloadAllowed()) {
            return false;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // Raised before going foreground; every path that ends a counted download lowers it again,
        // and the one that reaches zero calls stopForeground.
        activeDownloads++;
        startForeground( R.id.audio_download_notification, notification );

        cache.setStatus(key, CacheItem.CacheState.QUEUED);
        //noinspection ResultOfMethodCallIgnored
        new File( cache.getDirectory() ).mkdirs();
        // The generated path is stored in the map and read back for the intent, so the downloader
        // writes to the path the map records.
        String filepath = cache.generatePath( key );
        cache.setPath( key, filepath );

        // Start FileDownloader to fetch the file.
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", key);
        intent.putExtra("net.mivorio.dev260045.app408352.extra.TO_PATH", cache.getPath( key ) );
        intent.putExtra("net.mivorio.dev260045.app408352.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra( "net.mivorio.dev260045.app408352.extra.AUTOPLAY", autoplay );
        // The current cache file name comes back in the downloader's broadcasts, where
        // FileDownloaderReceiver compares it with currentFilename to tell results for the working
        // map from those for another cache file.
        intent.putExtra( "net.mivorio.dev260045.app408352.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra( "net.mivorio.dev260045.app408352.extra.TIMESTAMP", System.currentTimeMillis() );
        if (autoplayIntent != null) {
            intent.putExtra( "net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra( "net.mivorio.dev260045.app408352.extra.OVERWRITE", false);

        // Responses of these MIME types are not accepted.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("net.mivorio.dev260045.app408352.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);

        // startService only queues the start, so addPending records the key before any broadcast
        // from the downloader can be handled on the main thread.
        startService(intent);
        addPending( key );
        return true;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The intent names the key and the current
     * cache file, and the state change and counter release happen later in the CANCELLED branch of
     * FileDownloaderReceiver.
     */
    @SuppressWarnings("WeakerAccess")
    public final void cancelDownload(
            String key
    ) {
        if ((cache == null) || (key == null) || (key.length() == 0)) {
            return;
        }

        CacheItem.CacheState state = cache.getStatus( key );
        if ((state != CacheItem.CacheState.QUEUED) &&
                (state != CacheItem.CacheState.DOWNLOADING)) {
            return;
        }

        Intent intent = new Intent("net.mivorio.dev260045.app408352.FileDownloader.action.CANCEL",
                null,
                getApplicationContext(),
                FileDownloader.class);
        intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", key);
        intent.putExtra( "net.mivorio.dev260045.app408352.extra.TIMESTAMP", System.currentTimeMillis() );
        intent.putExtra( "net.mivorio.dev260045.app408352.extra.AUDIO_CACHE_FILENAME", currentFilename );

        startService(intent);
    }

    /**
     * Returns false for no map, an empty key, downloads not allowed or an item that is not
     * available, and true otherwise, including when a background delete later fails; the outcome
     * then reaches listeners only through DELETED or ERROR broadcasts.
     */
    public final boolean deleteDownload(
            String key
    ) {
        if ((cache == null) || (key == null) || (key.length() == 0) ||
                (!CacheSettings.isDownloadAllowed()) ||
                (cache.isAvailable(key) == false)) {
            return false;
        }

        final String filepath = cache.getPath( key );
        // An available item with no stored path has nothing to delete and keeps its flag and
        // status.
        if (filepath == null || filepath.length() == 0) {
            return true;
        }

        File file = new File( filepath );
        if (file.exists()) {
            FileDeleteTask task = new FileDeleteTask( new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean result) {
                    // On success the flag is cleared and the status set to READY before DELETED is
                    // broadcast; on failure the item is left as it was and an error naming the
                    // path is broadcast.
                    if (result) {
                        cache.setFlag( key, false);
                        cache.setStatus( key, CacheItem.CacheState.READY );

                        broadcastDeleted(key, filepath);
                    } else {
                        broadcastErrorMessage(key,
                                getString(R.string.unable_to_delete_file, filepath) );
                    }
                }
            });
            task.execute(filepath);
            return true;
        } else {
            // A file already gone gets the same reset of flag and status as a successful delete,
            // but no DELETED broadcast is sent.
            cache.setFlag( key, false);
            cache.setStatus( key, CacheItem.CacheState.READY );
        }

        return true;
    }

    public final CacheItem getItem(
            String key
    ) {
        // With no working map, CacheItem.empty() is returned rather than a lookup.
        if (cache == null) {
            return CacheItem.empty();
        }
        return cache.getItem(key);
    }

    public final boolean isDownloaded(
            String key
    ) {
        if (cache == null) {
            return false;
        }
        return cache.isDownloaded(key);
    }

    public final boolean isAvailable(
            String key
    ) {
        if (cache == null) {
            return false;
        }
        return cache.isAvailable(key);
    }

    /**
     * Without a working map this returns an empty string.
     * An argument that is not a key is taken as a stored path (CacheItem.fileName), returned as is.
     */
    public final String getCachePath(
            String key
    ) {
        if (cache == null) {
            return "";
        }
        return cache.isDownloaded(key) ? cache.getPath(key) : key;
    }

    /**
     * Requests a load of another cache file with MERGE_AND_DELETE, which the loader receiver
     * answers by making the loaded map absorb the working map, deleting the file and marking it
     * not found. Does nothing for the current file or for a name already flagged.
     */
    public final void loadFile(
            String filename
    ) {
        if (filename.length() == 0) {
            return;
        }

        boolean fileNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService",
                    MODE_PRIVATE);
            if (prefs != null) {
                fileNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        // The flag is set by markNotFound after a merge-and-delete load and when such a load
        // reports the file missing, so those names are not requested again.
        if ((fileNotFound == true) || (filename.equals(currentFilename)) == true) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra( "net.mivorio.dev260045.app408352.extra.FILENAME", filename );
        intent.putExtra( "net.mivorio.dev260045.app408352.extra.MERGE_AND_DELETE", true );
        startService(intent);
    }

    /**
     * With no current file yet, the working map is kept and setCurrentCache merges it into, or
     * registers it as, the named file's map. Otherwise the old map is registered and saved under
     * the old name, and the named file's map takes over without merging.
     */
    public final void setCurrentFile(
            String filename
    ) {
        if (filename.length() == 0) {
            return;
        }

        if (cache != null) {
            if (filename.equals(currentFilename)) {
                return;
            }
            if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                setCurrentCache(filename, true);
                return;
            }
            // Registered under the old name so getCache finds this map again if that file becomes
            // current later.
            putCache(currentFilename, cache);
            saveCache(currentFilename);
        }
        // Also reached when there is no working map, in which case a fresh or registered map is
        // taken without merging.
        setCurrentCache(filename, false);
    }

    /**
     * Starts AudioCacheLoader for a name unless it is empty or already loading; loadingFilename is
     * reset by the loader receiver's CANCELLED, FILE_NOT_FOUND and ERROR branches and by a LOADED
     * for the current file.
     */
    final void startLoader( String filename ) {
        if ((filename == null) || (filename.length() == 0) ||
                (filename.equals(loadingFilename))) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("net.mivorio.dev260045.app408352.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);

        // A pending name that is now being loaded no longer needs to wait for a save.
        if ((pendingFilename != null) && (filename.equals(pendingFilename))) {
            pendingFilename = "";
        }
    }

    // Other names the station screens call the methods above by.
    public final boolean hasItem( String key ) { return isDownloaded(key); }
    public final boolean contains( String key ) { return isDownloaded(key); }
    public final boolean hasCacheItem( String key ) { return isDownloaded(key); }
    public final CacheItem getCacheItem( String key ) { return getItem(key); }
    public final void setState( String key, CacheItem.CacheState state ) { setItemStatus(key, state); }
    public final void setStatus( String key, CacheItem.CacheState state ) { setItemStatus(key, state); }
    public final void setCacheState( String key, CacheItem.CacheState state ) { setItemStatus(key, state); }
    public final void setCached( String key, boolean flag ) { setItemFlag(key, flag); }
    public final void setDownloaded( String key, boolean flag ) { setItemFlag(key, flag); }
    public final void setAvailableOffline( String key, boolean flag ) { setItemFlag(key, flag); }
    public final void setKeep( String key, boolean flag ) { setItemFlag(key, flag); }
    public final void setCaching( String key, boolean flag ) { setItemFlag(key, flag); }
    public final void setPinned( String key, boolean flag ) { setItemFlag(key, flag); }
    public final String getFilePath( String key ) { return getCachePath(key); }
    public final String getCacheFilePath( String key ) { return getCachePath(key); }
    public final String getCachedFilePath( String key ) { return getCachePath(key); }
    public final String getFullPath( String key ) { return getCachePath(key); }
    public final boolean download( String key ) { return downloadFile(key); }
    public final boolean startDownload( String key ) { return downloadFile(key); }
    public final boolean queueDownload( String key ) { return downloadFile(key); }
    public final boolean queueDownload( String key, boolean overwrite, boolean autoplay,
            PendingIntent autoplayIntent ) { return download(key, overwrite, autoplay, autoplayIntent); }
    public final boolean delete( String key ) { return deleteDownload(key); }
    public final boolean deleteCachedFile( String key ) { return deleteDownload(key); }
    public final void stopDownload( String key ) { cancelDownload(key); }
    /**
     * Both store the value through setProgress, the same path the download progress uses.
     */
    public final void setPosition( String key, int progress ) { setProgress(key, progress); }
    public final void setPlaybackPosition( String key, int progress ) { setProgress(key, progress); }
    public final void setCacheFile( String filename ) { setCurrentFile(filename); }
    public final void setCacheIndexFile( String filename ) { setCurrentFile(filename); }
    /**
     * These two merge the named file into the working map through loadFile instead of switching to
     * it as setCacheFile does.
     */
    public final void setPlaylistCacheFile( String filename ) { loadFile(filename); }
    public final void loadCache( String filename ) { loadFile(filename); }

    /**
     * Ends the bookkeeping for one started download: removes the key, lowers the counter and at
     * zero saves if changed and leaves foreground, with true removing the notification. Keys not
     * pending are ignored, so a second end broadcast for the same key changes nothing.
     */
    private void releasePending( String key ) {
        if (!isPending(key)) {
            return;
        }
        pendingDownloads.remove(key);
        if (pendingDownloads.isEmpty()) {
            pendingDownloads = null;
        }
        activeDownloads--;
        if (activeDownloads <= 0) {
            // Clamping keeps the count from going negative; at -1, two new downloads would bring
            // it to only 1, and the first to finish would stop foreground while the second still
            // ran.
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    final boolean isPending( String key ) {
        if (pendingDownloads == null) {
            return false;
        }
        if (key == null) {
            return false;
        }
        return pendingDownloads.contains(key);
    }

    /**
     * Assigned in onCreate; every broadcast and receiver registration in this service goes through
     * this process-local manager.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Bound clients get a ServiceBinder built with this service and call the public methods
     * through it.
     */
    @Override
    public IBinder onBind( Intent intent ) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.initDirectory(this);

        notificationManager =  (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; on older versions the channel id passed
        // to the builder has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );

            // Low importance with lights, vibration, badge and lockscreen display turned off keeps
            // the ongoing download notification quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        if ((cache == null) ||
            (cache == AudioCacheMap.EMPTY)) {

            cache = new AudioCacheMap(deleteListener);
        }
        // Attached here rather than where cache is initialised, because that initializer runs
        // before statusListener is assigned.
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("net.mivorio.dev260045.app408352.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev260045.app408352.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.mivorio.dev260045.app408352.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.mivorio.dev260045.app408352.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev260045.app408352.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(
                        downloaderReceiver,
                        filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("net.mivorio.dev260045.app408352.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.mivorio.dev260045.app408352.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev260045.app408352.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(
                        saverReceiver,
                        filter);
                // savingFilename starts out null and is set to empty here so the saver receiver's
                // name comparison starts from a known value.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("net.mivorio.dev260045.app408352.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.mivorio.dev260045.app408352.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.mivorio.dev260045.app408352.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev260045.app408352.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(
                        loaderReceiver,
                        filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("net.mivorio.dev260045.app408352.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.mivorio.dev260045.app408352.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev260045.app408352.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(
                        updaterReceiver,
                        filter);
            }
        }
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind( Intent intent ) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved( Intent intent ) {
        super.onTaskRemoved( intent );
    }

    /**
     * Receivers are unregistered first so no further result reaches a service that is going away.
     * The working map is then saved if changed and its listeners cleared, so the map, which may
     * still sit in the shared static map, holds no reference back to this service through them.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentCache();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM do nothing. START_NOT_STICKY means a
     * service killed by the system is not restarted to redeliver these requests.
     */
    @Override
    public int onStartCommand(
            Intent intent,
            int flags,
            int startId
    ) {
        String action = intent.getAction();
        if (action.equals( "net.mivorio.dev260045.app408352.AudioCache.action.START" )) {
            // Service has started.
        } else if (action.equals( "net.mivorio.dev260045.app408352.AudioCache.action.SAVE_CACHE" )) {
            // Save the cache.
            String filename = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.FILENAME");
            // An empty or missing name falls back to currentFilename; if both are empty, the empty
            // name reaches startSaver, which ignores it.
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "net.mivorio.dev260045.app408352.extra.ONLY_IF_CHANGED",
                    false );
            // Without ONLY_IF_CHANGED, or with it false, the save runs even when nothing changed
            // since the last save.
            if (!onlyIfChanged || isCacheChanged()) {
                saveCache( filename );
            }

        } else if (action.equals( "net.mivorio.dev260045.app408352.AudioCache.action.LOAD_CACHE" )) {
            // Load the cache file.
            String filename = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.FILENAME");
            // The same fallback as for saving; startLoader ignores an empty name or one already
            // loading.
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals( "net.mivorio.dev260045.app408352.AudioCache.action.SET_ITEM" )) {

        } else if (action.equals( "net.mivorio.dev260045.app408352.AudioCache.action.DOWNLOAD" )) {
            // Download the file.
            String fromUri = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.mivorio.dev260045.app408352.extra.OVERWRITE",
                    false );
            boolean autoplay = intent.getBooleanExtra("net.mivorio.dev260045.app408352.extra.AUTOPLAY",
                    false );
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT");

            // The result is not used here; other components learn what happened from the
            // broadcasts that download and the receivers send.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals( "net.mivorio.dev260045.app408352.AudioCache.action.DELETE" )) {
            // Delete the file, if it can be deleted.
            String fromUri = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.FROM_URI");
            deleteDownload(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Turns FileDownloader broadcasts into item states, AudioCache broadcasts and the
     * notification's progress, and ends the bookkeeping for downloads this service started.
     */
    @SuppressWarnings("WeakerAccess")
    public class FileDownloaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            String cacheFilename = intent.getStringExtra(
                    "net.mivorio.dev260045.app408352.extra.AUDIO_CACHE_FILENAME");
            // True only for results of downloads started while the same cache file was current.
            // For other files, DOWNLOADING, PROGRESS, CANCELLED and ERROR are acted on only if the
            // current map already holds the key as downloaded. CANCELLED and ERROR still release a
            // pending download.
            boolean currentFileCall = ((cacheFilename != null) &&
                    (cacheFilename.equals(currentFilename)));

            if ("net.mivorio.dev260045.app408352.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Notify the audio service the file is downloading.
                String fromUri = intent.getStringExtra(
                        "net.mivorio.dev260045.app408352.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() == 0)) {
                    return;
                }
                if (!currentFileCall &&
                        !cache.isDownloaded(fromUri)) {
                    return;
                }

                String toPath = intent.getStringExtra(
                        "net.mivorio.dev260045.app408352.extra.TO_PATH");

                // The status is set before the DOWNLOADING broadcast goes out, so a listener
                // reading the item then sees DOWNLOADING.
                cache.setStatus( fromUri, CacheItem.CacheState.DOWNLOADING );

                Intent intent1 = new Intent();
                intent1.setAction("net.mivorio.dev260045.app408352.AudioCache.broadcast.DOWNLOADING");
                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                intent1.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", fromUri);
                intent1.putExtra("net.mivorio.dev260045.app408352.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(intent1);
            }

            if ("net.mivorio.dev260045.app408352.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Notify the audio service the file download has finished.
                String fromUri = intent.getStringExtra(
                        "net.mivorio.dev260045.app408352.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() == 0)) {
                    return;
                }
                // The working map is updated only for its own downloads or keys it already holds
                // as downloaded; results for another cache file are also handed to
                // AudioCacheUpdater below, and both branches can run for one broadcast.
                if (currentFileCall ||
                        cache.isDownloaded(fromUri)) {

                    String toPath = intent.getStringExtra(
                            "net.mivorio.dev260045.app408352.extra.TO_PATH");

                    cache.setFlag( fromUri, true );
                    cache.setStatus( fromUri, CacheItem.CacheState.DOWNLOADED );

                    boolean autoplay = intent.getBooleanExtra(
                            "net.mivorio.dev260045.app408352.extra.AUTOPLAY",
                            false );
                    if (autoplay == true) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored; the download still counts
                                // as finished.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Read before the key is removed from the pending set below, after which
                    // isPending would return false.
                    boolean serviceCall = (currentFileCall ||
                            isPending(fromUri));

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(fromUri, toPath);

                    // Only downloads counted by download() or results for the current file lower
                    // the counter. The same steps as releasePending run inline because the key has
                    // already been removed and releasePending would skip it.
                    if (serviceCall) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }

                // For a result whose cache file is not current, the downloader's extras are copied
                // and AudioCacheUpdater is started with that cache file, the key and the path. Its
                // SAVED broadcast, handled by AudioCacheUpdaterReceiver, ends the pending download
                // when this branch did not.
                if (currentFileCall == false) {
                    String toPath = intent.getStringExtra(
                            "net.mivorio.dev260045.app408352.extra.TO_PATH");
                    if ((cacheFilename != null) && (cacheFilename.length() > 0) &&
                            (fromUri != null) && (fromUri.length() > 0) &&
                            (toPath != null) && (toPath.length() > 0)) {

                        // Have AudioCacheUpdater record the download in the other cache file.
                        Intent intent1 = new Intent("net.mivorio.dev260045.app408352.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class );
                        if (intent != null) {
                            intent1.putExtras(intent.getExtras());
                        }
                        intent1.putExtra(
                                "net.mivorio.dev260045.app408352.extra.AUDIO_CACHE_FILENAME",
                                cacheFilename);
                        intent1.putExtra("net.mivorio.dev260045.app408352.extra.KEY", fromUri);
                        intent1.putExtra("net.mivorio.dev260045.app408352.extra.PATH", toPath);

                        ContextCompat.startForegroundService(
                                AudioCacheService.this,
                                intent1);
                    }
                }
                return;
            }

            if ("net.mivorio.dev260045.app408352.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Update the progress of the media file.
                String fromUri = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() == 0)) {
                    return;
                }
                if (!currentFileCall &&
                        !cache.isDownloaded(fromUri)) {
                    return;
                }

                long progressBytes = intent.getLongExtra(
                        "net.mivorio.dev260045.app408352.extra.PROGRESS_BYTES",
                        0 );
                long totalBytes = intent.getLongExtra(
                        "net.mivorio.dev260045.app408352.extra.TOTAL_BYTES",
                        0 );

                String toPath = intent.getStringExtra(
                        "net.mivorio.dev260045.app408352.extra.TO_PATH");
                String filename = "";
                if (toPath != null) {
                    // Takes the part after the last slash, or after the last backslash when there
                    // is no slash; for example /data/cache/song.mp3 gives song.mp3, and a path
                    // with neither separator is shown whole.
                    int i = toPath.lastIndexOf('/');
                    if (i < 0) {
                        i = toPath.lastIndexOf('\\');
                    }
                    filename = (i >= 0) ? toPath.substring(i + 1) : toPath;
                }

                // The long byte counts are cast to int for the notification's progress bar, with
                // totalBytes as the maximum.
                Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress( (int)(totalBytes), (int)(progressBytes), false)
                        .build();

                // Posted under the same id passed to startForeground, so it updates the foreground
                // notification in place.
                notificationManager.notify( R.id.audio_download_notification, notification );
            }

            if ("net.mivorio.dev260045.app408352.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Notify the audio service the file download was cancelled.
                String fromUri = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() == 0)) {
                    return;
                }
                // When the working map doesn't hold the key, only the pending entry is released;
                // otherwise the item becomes CANCELLED and a pending or current-file download is
                // released below.
                if (!currentFileCall &&
                        !cache.isDownloaded(fromUri)) {
                    releasePending(fromUri);
                    return;
                }

                cache.setStatus( fromUri, CacheItem.CacheState.CANCELLED );

                // A current-file result lowers the counter even if its key is no longer in the
                // pending set; the clamp at zero keeps the count from going below zero.
                if ((currentFileCall) ||
                        (isPending(fromUri))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }

            if ("net.mivorio.dev260045.app408352.FileDownloader.broadcast.ERROR".equals(action)) {
                // Notify the audio service the file download failed.
                String fromUri = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() == 0)) {
                    return;
                }
                // Same guard as for CANCELLED: unknown keys only release their pending entry.
                if (!currentFileCall &&
                        !cache.isDownloaded(fromUri)) {
                    releasePending(fromUri);
                    return;
                }

                cache.setStatus( fromUri, CacheItem.CacheState.ERROR );

                String errorMessage = intent.getStringExtra(
                        "net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE");
                // A message from the downloader goes out in the FILE extra; without one,
                // broadcastError sends an empty FILE.
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Intent intent1 = new Intent();
                    intent1.setAction("net.mivorio.dev260045.app408352.AudioCache.broadcast.ERROR");
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    intent1.putExtra("net.mivorio.dev260045.app408352.extra.FILE", errorMessage);
                    broadcastManager.sendBroadcast(intent1);
                } else {
                    broadcastError();
                }

                if ((currentFileCall) ||
                        (isPending(fromUri))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorMessage,
     * which carries both the key and the message text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app408352.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app408352.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and loads, so FILENAME holds a cache file name rather than an item
     * key.
     */
    final void broadcastCancelled( String filename ) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app408352.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app408352.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage( String key, String message ) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app408352.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app408352.extra.ERROR_MESSAGE", message);
        intent.putExtra("net.mivorio.dev260045.app408352.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded( String key, String toPath ) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app408352.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", key);
        intent.putExtra("net.mivorio.dev260045.app408352.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded( String filename ) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app408352.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app408352.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted( String key, String path ) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app408352.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app408352.extra.FROM_URI", key);
        intent.putExtra("net.mivorio.dev260045.app408352.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Accepts only results for the name in savingFilename. Each of SAVED, CANCELLED and ERROR
     * clears savingFilename, which lets startSaver run again, and then starts any waiting
     * pendingFilename load; only SAVED updates lastSaveTime.
     */
    @SuppressWarnings("WeakerAccess")
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app408352.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra( "net.mivorio.dev260045.app408352.extra.FILENAME" );
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                // Moves lastSaveTime past lastChangeTime, so isCacheChanged returns false until
                // the next status change, load or merge.
                lastSaveTime = System.currentTimeMillis();

                Intent intent1 = new Intent();
                intent1.setAction("net.mivorio.dev260045.app408352.AudioCache.broadcast.SAVED");
                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                intent1.putExtra("net.mivorio.dev260045.app408352.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent1);

                // Cleared before startLoader runs, so a save requested during that load is not
                // blocked by this name.
                savingFilename = "";
                if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                    startLoader(pendingFilename);
                    pendingFilename = "";
                }
            } else if ("net.mivorio.dev260045.app408352.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra( "net.mivorio.dev260045.app408352.extra.FILENAME" );
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }

                broadcastCancelled(filename);

                savingFilename = "";
                if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                    startLoader(pendingFilename);
                    pendingFilename = "";
                }
            } else if ("net.mivorio.dev260045.app408352.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra( "net.mivorio.dev260045.app408352.extra.FILENAME" );
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }

                broadcastError();

                savingFilename = "";
                if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                    startLoader(pendingFilename);
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * A MERGE_AND_DELETE result from loadFile makes the loaded map absorb the working map and take
     * its place, then deletes the file, marks it not found and drops its shared entry. A plain
     * LOADED for the current file finishes setCurrentCache with merge; other plain loads are
     * ignored.
     */
    @SuppressWarnings("WeakerAccess")
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app408352.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra( "net.mivorio.dev260045.app408352.extra.FILENAME" );
                if (filename == null || (filename.length() == 0)) {
                    return;
                }

                boolean mergeAndDelete = intent.getBooleanExtra(
                        "net.mivorio.dev260045.app408352.extra.MERGE_AND_DELETE", false );
                if (mergeAndDelete) {
                    AudioCacheMap cache = null;
                    // A merge-and-delete result for the current file, or for a name with no
                    // registered map, changes nothing and sends no broadcast.
                    if ((filename != null) && (filename.length() > 0) &&
                            (!filename.equals(currentFilename))) {

                        cache = getCache(filename);
                    }

                    if (cache != null) {
                        if (cache != null) {
                            cache.deleteListener = deleteListener;
                            cache.statusListener = statusListener;
                            // merge is called on the loaded map with the working map as its
                            // argument, the same direction setCurrentCache uses.
                            if ((cache != AudioCacheService.this.cache) && (AudioCacheService.this.cache != null)) {
                                cache.merge(AudioCacheService.this.cache);
                            }
                            AudioCacheService.this.cache = cache;
                            // Registered under the current file name, so getCache for that name
                            // now returns the loaded map.
                            putCache(currentFilename, AudioCacheService.this.cache);
                        }

                        // getFileStreamPath resolves the name in the app's private files
                        // directory; the delete runs in the background and its result is not used.
                        File file = getFileStreamPath( filename );
                        String filepath = file.getAbsolutePath();

                        if (file.exists()) {
                            FileDeleteTask task = new FileDeleteTask( new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean result) {
                                }
                            });
                            task.execute(filepath);
                        }
                        // Marked even if the delete fails, so loadFile will not request this name
                        // again.
                        markNotFound(AudioCacheService.this, filename);
                        if ((filename != null) && (filename.length() > 0) &&
                                (cacheMap != null)) {
                            // Removed so the absorbed map is registered only under the current
                            // file name.
                            cacheMap.remove(filename);
                        }

                        // Stamping lastChangeTime makes the merged map count as unsaved, so the
                        // next saveCurrentCache writes it under the current name.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename.equals(currentFilename)) {
                    // Merge is set, so any entries the working map gained while the file was
                    // loading are folded into the loaded map.
                    setCurrentCache(filename, true);
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }

                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
            } else if ("net.mivorio.dev260045.app408352.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra( "net.mivorio.dev260045.app408352.extra.FILENAME" );
                if (filename == null || !filename.equals(loadingFilename)) {
                    return;
                }

                broadcastCancelled(filename);
                loadingFilename = "";
            } else if ("net.mivorio.dev260045.app408352.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra( "net.mivorio.dev260045.app408352.extra.FILENAME" );

                boolean mergeAndDelete = intent.getBooleanExtra(
                        "net.mivorio.dev260045.app408352.extra.MERGE_AND_DELETE", false );
                // A missing file asked for by loadFile is only marked not found; no broadcast is
                // sent and loadingFilename is not compared or reset.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename == null || !filename.equals(loadingFilename)) {
                    return;
                }

                broadcastError();
                loadingFilename = "";

            } else if ("net.mivorio.dev260045.app408352.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra( "net.mivorio.dev260045.app408352.extra.FILENAME" );

                boolean mergeAndDelete = intent.getBooleanExtra(
                        "net.mivorio.dev260045.app408352.extra.MERGE_AND_DELETE", false );

                // Errors of merge-and-delete loads send nothing and do not mark the name, so
                // loadFile may request it again.
                if (!mergeAndDelete &&
                        (filename != null) && (filename.equals(loadingFilename))) {

                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in another cache file. SAVED sends
     * the autoplay intent when asked, broadcasts DOWNLOADED and, if the key is still pending, ends
     * its counted download; CANCELLED and ERROR only release a pending key.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app408352.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.KEY");
                if ((key == null) || (key.length() == 0)) {
                    return;
                }

                String toPath = intent.getStringExtra( "net.mivorio.dev260045.app408352.extra.PATH" );

                boolean autoplay = intent.getBooleanExtra(
                        "net.mivorio.dev260045.app408352.extra.AUTOPLAY",
                        false );
                // AUTOPLAY and AUTOPLAY_INTENT are read from the updater's broadcast, not from the
                // original download request.
                if (autoplay == true) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(
                            "net.mivorio.dev260045.app408352.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // A key no longer pending, for example one already released when the working map
                // held it as downloaded, still gets its DOWNLOADED broadcast but leaves the
                // counter alone.
                boolean serviceCall = (isPending(key));
                if (!serviceCall) {
                    broadcastDownloaded(key, toPath );
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                broadcastDownloaded(key, toPath );

                // Same zero-reaching steps as releasePending, done inline because the key has
                // already been removed above.
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrentCache();
                    stopForeground(true);
                }

            } else if ("net.mivorio.dev260045.app408352.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.KEY");
                if ((key == null) || (key.length() == 0)) {
                    return;
                }

                releasePending(key);

            } else if ("net.mivorio.dev260045.app408352.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev260045.app408352.extra.KEY");
                if ((key == null) || (key.length() == 0)) {
                    return;
                }

                releasePending(key);
            }
        }
    }
}
