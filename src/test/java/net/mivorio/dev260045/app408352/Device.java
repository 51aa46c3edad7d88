/*
 * Plays the Android system's part for screen tests, with everything kept in static state for the
 * whole JVM. prepare resets that state and registers binders so bindService reaches the real
 * service objects. service lazily creates one ServiceController per class, and every later lookup
 * returns that same instance. runStartedServices turns Robolectric's queue of recorded starts into
 * onStartCommand calls, and settle interleaves that with main-looper time in 50 ms steps. release
 * must run after each test to destroy the services and drop the broadcast manager's receivers.
 */
package net.mivorio.dev260045.app408352;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev260045.app408352.stub.StatusServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the device's part for a screen run under Robolectric: the app's bound services answer
 * bindService, started services run, MediaPlayer plays any source, and time passes.
 */
public final class Device {
    /**
     * runStartedServices uses this list to tell a recorded bind from a real start.
     */
    private static final List<Class<? extends Service>> BOUND_SERVICES =
            Arrays.asList(AudioService.class, AudioCacheService.class);
    /**
     * Holds one controller per service class until release clears it; being static, it would
     * otherwise outlive a single test.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Never reset, so every onStartCommand in the JVM gets a distinct, increasing start id.
     */
    private static int startId;

    private Device() {
    }

    /** Stops the services and forgets their receivers, so no later test in this JVM meets them. */
    public static void release() {
        // Destroying each controller before clearing the map runs the services' onDestroy.
        for (ServiceController<? extends Service> running : services.values()) {
            running.destroy();
        }
        services.clear();
        try {
            // Clearing LocalBroadcastManager's static mInstance makes the next getInstance build a
            // fresh manager with no receivers from earlier tests; a missing field surfaces as
            // IllegalStateException.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the status-server stand-in on its port; null when another copy already serves it. */
    public static StatusServer serveStatus() throws IOException {
        StatusServer server = new StatusServer();
        try {
            // A BindException means the port is taken, and the caller then gets null, so callers
            // must null-check before stopping the server.
            server.start(StatusServer.DEFAULT_PORT);
        } catch (BindException e) {
            return null;
        }
        return server;
    }

    /** A fresh device: no services running, no receivers left from an earlier run in this JVM. */
    public static void prepare() {
        // Releasing first keeps services and receivers from an earlier test from being reused.
        release();
        // MediaInfo(180000, 100): each source lasts 180000 ms, three minutes, and takes 100 ms to
        // prepare, so a track never ends during a test's settling.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 100));
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> type : BOUND_SERVICES) {
            // Robolectric keeps one default binder for every bind: the audio service's (bound
            // with an action); a bind by class alone (the cache service) finds its own.
            ComponentName component = new ComponentName(app, type);
            // Going through service(type) creates the instance now, so the registered binder
            // belongs to the same object that later service(type) calls return.
            IBinder binder = service(type).onBind(new Intent(app, type));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), component, binder);
            if (type == AudioService.class) {
                shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
            }
        }
    }

    /** The one running instance of a service class, created on first use as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> s = services.get(type);
        if (s == null) {
            s = Robolectric.buildService(type).create();
            services.put(type, s);
        }
        // The unchecked cast holds because each map entry is built from its own key's class.
        return (T) s.get();
    }

    /** Runs the services started since the last call (Robolectric only records startService). */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // getNextStartedService removes each intent from the queue, so every recorded start is
        // handled once and the loop ends on null.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // Robolectric records a bind as a start too; the bound services are only ever
                // started with an action, so an intent without one is a bind.
                if (intent.getAction() == null && BOUND_SERVICES.contains(type)) {
                    continue;
                }
                // The pre-increment gives the first start id 1.
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets about millis of time pass on the main looper while background threads run for real. */
    public static void settle(long millis) {
        // Steps of 50 ms: settle(500) runs ten steps, and a count that isn't a multiple of 50
        // rounds up, so settle(120) runs t = 0, 50 and 100, 150 ms in all; the 5 ms real sleep
        // lets background threads move on.
        for (long t = 0; t < millis; t += 50) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // On interruption the flag is restored and the final run of services is skipped.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // A last pass picks up starts queued during the final step and runs looper tasks already
        // due, without moving the clock.
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
