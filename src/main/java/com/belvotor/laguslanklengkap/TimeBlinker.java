package com.belvotor.laguslanklengkap;

import android.os.Handler;

/**
 * Runs an action every intervalMillis while running is set, e.g. to blink the time of a paused
 * track. The owner starts it by posting runnable on handler and setting running; stop() ends it.
 */
public class TimeBlinker {
    boolean running;

    final Handler handler = new Handler();

    final long intervalMillis = 500;

    final Runnable runnable;

    public TimeBlinker(final Runnable action) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    public void stop() {
        this.running = false;
        this.handler.removeCallbacks(this.runnable);
    }
}
