/*
 * The tick posts itself again only while running is set, so stop both clears the flag and removes
 * a pending tick. start ignores a repeat call, so only one chain of ticks runs at a time.
 */
package com.brameto.laguasbakbandmp3offline;

import android.os.Handler;
import android.os.Looper;

// Runs a runnable on the main thread every half second while started.
public class Blinker {
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (Blinker.this.running) {
                Blinker.this.action.run();
                Blinker.this.handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public Blinker(Runnable action) {
        this.action = action;
    }

    public void start() {
        if (!this.running) {
            this.running = true;
            // The first run happens at once, and each later run comes 500 ms after the previous
            // action finishes.
            this.handler.post(this.tick);
        }
    }

    public void stop() {
        this.running = false;
        this.handler.removeCallbacks(this.tick);
    }
}
