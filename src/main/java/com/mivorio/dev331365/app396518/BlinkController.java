/*
 * Calls the given tick on the main thread again and again: start() schedules a self-reposting
 * loop, and stop() clears the flag and drops the pending post.
 */
package com.mivorio.dev331365.app396518;

import android.os.Handler;
import android.os.Looper;

/** Runs its tick on the main thread every half second between start() and stop(). */
public class BlinkController {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                // Posts itself again, so ticks keep coming every 500 ms until stop().
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first tick comes one interval after start; a second start while running posts
            // nothing, so the loop never runs twice.
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
