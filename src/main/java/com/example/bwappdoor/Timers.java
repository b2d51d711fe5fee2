/*
 * Holds CleanTimer, a one-shot task on the main looper that sends the close-all broadcast.
 */
package com.example.bwappdoor;

import android.os.Handler;
import android.os.Looper;

/**
 * Timers of the app; Cloud keeps the running clean-when-locked one.
 */
public class Timers {

    /**
     * Closes all black doors once its time has run out, unless it is cancelled first.
     */
    public static class CleanTimer {
        /**
         * A main-looper handler, so the task runs on the UI thread whichever thread starts the
         * timer.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * A single Runnable per timer, so cancel removes exactly what start posted.
         */
        private final Runnable task;

        public CleanTimer(final Cloud cloud) {
            task = new Runnable() {
                @Override
                public void run() {
                    ShortCut.closeAllBlack(cloud, cloud, false);
                }
            };
        }

        public void start(long delayMs) {
            // Calling start twice posts the task twice.
            handler.postDelayed(task, delayMs);
        }

        public void cancel() {
            // Removes every pending post of this task; once the task has run, cancelling has no
            // effect.
            handler.removeCallbacks(task);
        }
    }
}
