package com.evdedex.infra.utils;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A named background thread with a queue of runnables, run one at a time in order.
 */
public class DispatchQueue {

    private final HandlerThread mThread;
    private final Handler mHandler;

    public DispatchQueue(String name) {
        mThread = new HandlerThread(name);
        mThread.start();
        // getLooper waits until the started thread has its looper, so the handler can be made
        // here.
        mHandler = new Handler(mThread.getLooper());
    }

    public void postRunnable(Runnable runnable) {
        mHandler.post(runnable);
    }

    /**
     * The delay is in milliseconds from now.
     */
    public void postRunnable(Runnable runnable, long delayMillis) {
        mHandler.postDelayed(runnable, delayMillis);
    }

    public void removeRunnable(Runnable runnable) {
        mHandler.removeCallbacks(runnable);
    }

    public boolean isAlive() {
        return mThread.isAlive();
    }

    /**
     * Drops what is queued and ends the thread.
     */
    public void dispose() {
        // Queued runnables are dropped before quitting. One that is already running completes.
        mHandler.removeCallbacksAndMessages(null);
        mThread.quit();
    }
}
