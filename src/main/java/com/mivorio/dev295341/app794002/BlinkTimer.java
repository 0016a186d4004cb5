package com.mivorio.dev295341.app794002;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread between start() and stop(). Needs no Context, so it can be made in a
 * field initialiser.
 */
public class BlinkTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, 500);
            tick.run();
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** A second start never stacks a second loop. */
    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, 500);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
