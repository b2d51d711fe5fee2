/*
 * A named HandlerThread whose single Handler is created on the first request.
 */
package com.example.bwappdoor;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The background thread with its own Looper that Cloud hands out: root calls, saves and toasts run
 * on it through getHandler().post.
 */
public class WorkerThread extends HandlerThread {
    private Handler handler = null;

    public WorkerThread() {
        super("WorkerThread");
    }

    /**
     * Waits for the Looper when the thread has only just been started.
     */
    public synchronized Handler getHandler() {
        // getLooper blocks until the started thread has its Looper, and returns null if the thread
        // was never started; synchronized keeps two callers from creating two handlers.
        if (handler == null) {
            handler = new Handler(getLooper());
        }
        return handler;
    }
}
