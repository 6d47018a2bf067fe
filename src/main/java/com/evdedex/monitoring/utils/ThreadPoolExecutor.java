/*
 * Runs tasks immediately or after a delay on one shared ScheduledThreadPoolExecutor. The executor
 * is created on first use and discarded by killAll. After killAll, the next execute or
 * executeDelayed call builds a fresh executor, so the pool can be restarted any number of times.
 */
package com.evdedex.monitoring.utils;

import com.evdedex.infra.log.LPMobileLog;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A lazily created, process-wide scheduled pool. Its methods are synchronized, so concurrent first
 * calls create one executor and killAll cannot clear it between init and schedule.
 */
public class ThreadPoolExecutor {

    private static final String TAG = ThreadPoolExecutor.class.getSimpleName();
    private static final int THREAD_POOL_SIZE = 5;
    private static final long THREAD_KEEP_ALIVE_TIME = 60;
    private static ScheduledThreadPoolExecutor mExecutor;

    private static synchronized void init() {
        if (mExecutor == null) {
            // Starts with one core thread. Because allowCoreThreadTimeOut is set below, that
            // thread ends after 60 idle seconds and is recreated when work arrives.
            mExecutor = new ScheduledThreadPoolExecutor(1);
            mExecutor.setKeepAliveTime(THREAD_KEEP_ALIVE_TIME, TimeUnit.SECONDS);
            mExecutor.allowCoreThreadTimeOut(true);
            mExecutor.setMaximumPoolSize(THREAD_POOL_SIZE);
        }
    }

    public static void execute(Runnable command) {
        init();
        executeDelayed(command, 0);
    }

    public static synchronized void executeDelayed(Runnable command, long millisSeconds) {
        init();
        mExecutor.schedule(command, millisSeconds, TimeUnit.MILLISECONDS);
    }

    /**
     * Shutdown all threads
     */
    public static synchronized void killAll() {
        try {
            if (mExecutor != null) {
                LPMobileLog.d(TAG, "Start killing ThreadPoolExecutor");
                // shutdown stops new submissions and the wait gives queued tasks up to one second.
                // shutdownNow then interrupts whatever is still running or waiting.
                mExecutor.shutdown();
                mExecutor.awaitTermination(1, TimeUnit.SECONDS);
                mExecutor.shutdownNow();
                LPMobileLog.d(TAG, "Finished killing ThreadPoolExecutor");
            }
        } catch (InterruptedException e) {
            LPMobileLog.w(TAG, "Error killing ThreadPoolExecutor");
        } finally {
            // The reference is cleared even after an interrupted wait, so later calls never
            // schedule on a shut-down executor.
            mExecutor = null;
        }
    }
}
