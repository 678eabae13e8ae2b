/*
 * Repeats a callback on the main looper. start() posts a self-rescheduling runnable, which runs
 * the tick and then posts itself again 500 ms later, and stop() removes whatever post is pending.
 */
package com.lorrerel.fahd_arif2020;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread now and then every half second until stopped. Used to blink the
 * time label while playback is paused.
 */
public final class BlinkTimer {
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Rescheduling after the tick means each period is counted from when the tick returns.
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    // Starting again restarts the ticks; they never run twice over.
    public void start() {
        handler.removeCallbacks(repeat);
        handler.post(repeat);
    }

    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
