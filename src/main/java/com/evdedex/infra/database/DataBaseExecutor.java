package com.evdedex.infra.database;

import com.evdedex.infra.ICallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The one background thread all database work runs on, in order.
 */
public class DataBaseExecutor {

    private static ExecutorService sExecutor;

    public static synchronized void execute(Runnable runnable) {
        if (sExecutor == null) {
            sExecutor = Executors.newSingleThreadExecutor();
        }
        sExecutor.execute(runnable);
    }

    /**
     * Lets queued work finish, stops the thread, then tells the callback; the next execute starts
     * a new thread.
     */
    public static void killAll(ICallback<Void, Exception> callback) {
        ExecutorService executor;
        synchronized (DataBaseExecutor.class) {
            executor = sExecutor;
            // Cleared under the lock, so an execute after this point makes a new executor instead
            // of reaching one that is shutting down.
            sExecutor = null;
        }
        if (executor == null) {
            callback.onSuccess(null);
            return;
        }
        executor.shutdown();
        try {
            // Waits at most one second; work still running after that keeps going and success is
            // still reported.
            executor.awaitTermination(1, TimeUnit.SECONDS);
            callback.onSuccess(null);
        } catch (InterruptedException e) {
            callback.onError(e);
        }
    }
}
