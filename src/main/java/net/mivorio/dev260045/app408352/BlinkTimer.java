/*
 * Repeats a caller's Runnable on the main looper every 500 ms: loop reposts itself after each tick
 * while running is set, and stop() clears the flag and removes the pending post.
 */
package net.mivorio.dev260045.app408352;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(); the screens use it
 * to blink the elapsed time while paused.
 */
public class BlinkTimer {
    private static final long PERIOD_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, PERIOD_MS);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // This guard keeps a second start() from queuing a second loop, which would tick twice per
        // period.
        if (!running) {
            running = true;
            handler.postDelayed(loop, PERIOD_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
