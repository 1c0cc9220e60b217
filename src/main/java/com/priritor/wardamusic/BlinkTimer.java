package com.priritor.wardamusic;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every interval while running. The owner starts it by posting
 * {@link #task} with {@link #intervalMillis} and setting {@link #running}, and stops it by
 * removing the task and clearing the flag.
 */
final class BlinkTimer {

    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500;
    boolean running;
    /** Runs the tick, then posts itself again while running. */
    final Runnable task;

    BlinkTimer(final Runnable tick) {
        task = new Runnable() {

            @Override
            public void run() {
                tick.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
