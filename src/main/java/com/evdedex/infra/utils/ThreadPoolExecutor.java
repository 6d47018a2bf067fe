/*
 * Creates one cached thread pool on the first call and runs every command on it. Synchronized so
 * two first calls cannot create two pools.
 */
package com.evdedex.infra.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The infra's shared pool for short background work.
 */
public class ThreadPoolExecutor {

    private static ExecutorService sExecutor;

    public static synchronized void execute(Runnable command) {
        if (sExecutor == null) {
            sExecutor = Executors.newCachedThreadPool();
        }
        sExecutor.execute(command);
    }
}
