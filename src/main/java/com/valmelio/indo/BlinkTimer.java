/*
 * A Handler on the main looper runs one self-reposting Runnable every 500 ms while the running
 * flag is set: start() posts it, each run calls the tick and posts itself again, and stop() clears
 * the flag and drops any pending post.
 */
package com.valmelio.indo;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(); the screens use
 * it to make the time text blink. The first tick comes one period after start().
 */
public class BlinkTimer {

    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // Rechecked on every run, so a loop reposted after stop() ends without ticking; a tick
            // that itself calls stop() is one such case.
            if (running) {
                tick.run();
                handler.postDelayed(this, PERIOD_MS);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; does nothing while already running. */
    public void start() {
        // Guarding on the flag keeps a second start() from posting a second loop, which would
        // double the tick rate.
        if (!running) {
            running = true;
            handler.postDelayed(loop, PERIOD_MS);
        }
    }

    /** Stops ticking; the view is left as the last tick set it. */
    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
