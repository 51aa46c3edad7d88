/*
 * Robolectric tests that drive AudioCacheService and FileDownloader through their intents and
 * direct calls, serve audio from a MockWebServer or a StatusServer, and check the cache items, the
 * files on disk, the foreground state and the local broadcasts. Started services are only recorded
 * by Robolectric, so runUntil delivers them by hand to one shared instance per class while idling
 * the main looper; every broadcast lands in one list that got filters by action.
 */
package net.mivorio.dev260045.app408352;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static net.mivorio.dev260045.app408352.CacheItem.CacheState.CANCELLED;
import static net.mivorio.dev260045.app408352.CacheItem.CacheState.DOWNLOADED;
import static net.mivorio.dev260045.app408352.CacheItem.CacheState.ERROR;
import static net.mivorio.dev260045.app408352.CacheItem.CacheState.QUEUED;
import static net.mivorio.dev260045.app408352.CacheItem.CacheState.READY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.mivorio.dev260045.app408352.stub.StatusServer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** AudioCacheService with FileDownloader and the cache files, against the status-server stand-in and a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name used below.
     */
    private static final String P = "net.mivorio.dev260045.app408352.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * One created controller per service class, shared by the test body and runUntil, and
     * destroyed in tearDown.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioCacheService cache;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Increases with each delivered start, so every onStartCommand call gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        server.start();
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
        filter.addAction(FileDownloader.BROADCAST_CANCELLED);
        filter.addAction(FileDownloader.BROADCAST_DOWNLOADED);
        for (String a : "STATUS_CHANGE ALREADY_IN_CACHE DOWNLOADED DELETED ERROR SAVED".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // Lets broadcasts that carry CATEGORY_DEFAULT match as well; those without a category
        // match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        cache = service(AudioCacheService.class);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // LocalBroadcastManager and the cache registry outlive the test: empty them.
        services.values().forEach(ServiceController::destroy);
        AudioCacheService.putCache("audio_cache.dat", null);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> T service(Class<T> type) {
        // computeIfAbsent builds and creates the service only on its first use.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get();
    }

    /** Runs the started services (Robolectric only records them) and the main looper. */
    @SuppressWarnings("unchecked")
    private void runUntil(BooleanSupplier done) throws Exception {
        // At most 1000 rounds of about 10 ms each, after which the condition must hold or the test
        // fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                // Delivered to the same instance the test holds, so its state is the one the
                // assertions read.
                service((Class<Service>) type).onStartCommand(intent, 0, ++startId);
            }
            shadowOf(getMainLooper()).idle();
            // The pause gives background work and the servers time to progress between rounds.
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private List<Intent> got(String action) {
        // A bare name such as "DELETED" becomes P + "AudioCache.broadcast.DELETED"; a name with a
        // dot is used as given.
        String name = action.contains(".") ? action : P + "AudioCache.broadcast." + action;
        return broadcasts.stream().filter(i -> name.equals(i.getAction())).collect(Collectors.toList());
    }

    private void start(String action, String url) {
        // The URL goes in the FROM_URI extra; action is e.g. DOWNLOAD or DELETE.
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url));
    }

    private static MockResponse audio(int size) {
        // A body of size zero bytes labelled audio/mpeg, which the downloader accepts as audio.
        return new MockResponse().setHeader("Content-Type", "audio/mpeg")
                .setBody(new Buffer().write(new byte[size]));
    }

    @Test
    public void downloadsCancelsAndDeletesByItsActions() throws Exception {
        File folder = app.getCacheDir();
        // track.mp3 is copied next to a 5 MiB (5 << 20 = 5242880 bytes) big.mp3 so StatusServer
        // serves both from the cache folder under /files/.
        Files.copy(new File(StatusServer.FOLDER, "track.mp3").toPath(), new File(folder, "track.mp3").toPath());
        Files.write(new File(folder, "big.mp3").toPath(), new byte[5 << 20]);
        StatusServer files = new StatusServer(folder);
        files.start(0);
        String big = "http://127.0.0.1:" + files.getPort() + "/files/big.mp3";
        String track = "http://127.0.0.1:" + files.getPort() + "/files/track.mp3";
        // The downloader's worker waits until the cancel has come, so the track is still queued.
        Looper worker = ReflectionHelpers.getField(service(FileDownloader.class), "mServiceLooper");
        shadowOf(worker).pause();
        start("DOWNLOAD", big);
        start("DOWNLOAD", track);
        runUntil(() -> cache.getItem(track).state == QUEUED);
        // While downloads are pending the cache service stays in the foreground.
        assertFalse(shadowOf(cache).isForegroundStopped());
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", track));
        // Waits until the cancel intent has been delivered before the worker resumes.
        runUntil(() -> shadowOf(app).peekNextStartedService() == null);
        shadowOf(worker).unPause();
        runUntil(() -> got("DOWNLOADED").size() == 1 && cache.getItem(track).state == CANCELLED);

        CacheItem item = cache.getItem(big);
        assertTrue(item.cached);
        File file = new File(item.fileName);
        assertEquals(5 << 20, file.length());
        assertFalse(new File(cache.getItem(track).fileName).exists());
        // Two QUEUED events for the two downloads, then big runs to DOWNLOADED and track goes
        // straight to CANCELLED.
        assertEquals(Arrays.asList("QUEUED", "QUEUED", "DOWNLOADING", "DOWNLOADED", "CANCELLED"), got("STATUS_CHANGE")
                .stream().map(i -> i.getStringExtra(P + "extra.STATUS")).collect(Collectors.toList()));
        // Only big reports progress, twice, and its first report already carries the full size.
        assertEquals(2, got(FileDownloader.BROADCAST_PROGRESS).size());
        assertEquals(5 << 20, got(FileDownloader.BROADCAST_PROGRESS).get(0)
                .getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Already cached: no download, and no notification left up.
        start("DOWNLOAD", big);
        runUntil(() -> got("ALREADY_IN_CACHE").size() == 1);
        assertTrue(shadowOf(cache).isForegroundStopped());

        start("DELETE", big);
        runUntil(() -> got("DELETED").size() == 1);
        files.stop();
        assertFalse(file.exists());
        assertFalse(cache.getItem(big).cached);
        assertEquals(READY, cache.getItem(big).state);
    }

    @Test
    public void cancelStopsTheRunningDownloadOnly() throws Exception {
        // 1 MiB per 100 ms makes the 6 MiB body last about 600 ms, so the cancel lands
        // mid-transfer.
        server.enqueue(audio(6 << 20).throttleBody(1 << 20, 100, MILLISECONDS));
        server.enqueue(audio(1000));
        String a = server.url("/a.mp3").toString(), b = server.url("/b.mp3").toString();
        cache.downloadFile(a);
        cache.downloadFile(b);
        // One request means a has started and b is still waiting.
        runUntil(() -> server.getRequestCount() == 1);
        cache.cancelDownload(a);
        runUntil(() -> cache.getItem(b).state == DOWNLOADED);

        assertEquals(CANCELLED, cache.getItem(a).state);
        assertFalse(new File(cache.getItem(a).fileName).exists());
        // b was fetched after the cancel, so cancelling a left the queue running; a's partial file
        // is gone and no ERROR was sent.
        assertEquals(2, server.getRequestCount());
        assertEquals(1, got(FileDownloader.BROADCAST_CANCELLED).size());
        assertEquals(0, got("ERROR").size());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDownloadCancelledAfterTheCacheFileChangedStillEndsTheNotification() throws Exception {
        server.enqueue(audio(6 << 20).throttleBody(1 << 20, 100, MILLISECONDS));
        String a = server.url("/a.mp3").toString();
        // The download starts under audio_cache.dat; switching to other_cache.dat mid-download
        // must not stop the cancel from ending the foreground state.
        cache.setCurrentFile("audio_cache.dat");
        cache.downloadFile(a);
        runUntil(() -> server.getRequestCount() == 1);
        cache.setCurrentFile("other_cache.dat");
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", a));
        runUntil(() -> got(FileDownloader.BROADCAST_CANCELLED).size() == 1);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void httpErrorsEndInErrorState() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/html; charset=UTF-8")
                .setBody("<p>"));
        String missing = server.url("/missing.mp3").toString(), page = server.url("/page.mp3").toString();
        cache.downloadFile(missing);
        cache.downloadFile(page);
        runUntil(() -> got("ERROR").size() == 2);

        // The messages come in the order the downloads were queued.
        assertEquals(Arrays.asList("HTTP 404 Client Error: " + missing, "Unacceptable content-type."), got("ERROR")
                .stream().map(i -> i.getStringExtra(P + "extra.FILE")).collect(Collectors.toList()));
        assertEquals(ERROR, cache.getItem(missing).state);
        assertFalse(new File(cache.getItem(page).fileName).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cacheMapSavesAndReloads() throws Exception {
        String key = "http://localhost/a.mp3";
        cache.setItemFlag(key, true);
        cache.setItemStatus(key, DOWNLOADED);
        cache.setProgress(key, 42);
        cache.setCurrentFile("audio_cache.dat");
        // SAVE_CACHE goes through startService, so runUntil delivers it and waits for SAVED.
        cache.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app,
                AudioCacheService.class));
        runUntil(() -> got("SAVED").size() == 1);

        // The in-memory map is dropped so the values can only come back from the saved file.
        AudioCacheService.putCache("audio_cache.dat", null);
        // onHandleIntent is called directly, so the load finishes before the next line runs.
        service(AudioCacheLoader.class)
                .onHandleIntent(new Intent().putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        CacheItem item = AudioCacheService.getCache("audio_cache.dat").getItem(key);
        assertTrue(item.cached);
        assertEquals(DOWNLOADED, item.state);
        assertEquals(42, item.progress);
    }

    @Test
    public void staleCancelKeepsAReDownloadOfTheRunningUrl() throws Exception {
        server.enqueue(audio(6 << 20).throttleBody(1 << 20, 100, MILLISECONDS));
        server.enqueue(audio(1000));
        String url = server.url("/a.mp3").toString();
        // Two starts of the same URL with timestamps 2 and 3, sent straight to FileDownloader with
        // the files folder as target.
        for (long timestamp = 2; timestamp <= 3; timestamp++) {
            app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url)
                    .putExtra(P + "extra.TO_PATH", app.getFilesDir().getPath()).putExtra(P + "extra.TIMESTAMP", timestamp));
        }
        runUntil(() -> server.getRequestCount() == 1);
        // Timestamp 1 is older than both requests, so this cancel must stop neither of them.
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.TIMESTAMP", 1L));
        // Both downloads finish: the throttled first response, then the 1000-byte second one.
        runUntil(() -> got(FileDownloader.BROADCAST_DOWNLOADED).size() == 2);
        assertEquals(0, got(FileDownloader.BROADCAST_CANCELLED).size());
    }
}
