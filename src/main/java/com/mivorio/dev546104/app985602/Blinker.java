/*
 * Repeats a given tick on the main looper every 500 ms by reposting itself after each run. start()
 * first removes any pending post, so calling it twice does not double the rate.
 */
package com.mivorio.dev546104.app985602;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop(). Starting a running
 * blinker does not schedule it twice.
 */
final class Blinker implements Runnable {

    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    Blinker(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        handler.removeCallbacks(this);
        handler.postDelayed(this, PERIOD_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        tick.run();
        // The next tick is posted only after this one runs, so a slow tick delays the ones that
        // follow.
        handler.postDelayed(this, PERIOD_MILLIS);
    }
}
