package com.evdedex.api;

import com.evdedex.messaging.TaskType;

/**
 * Events the SDK reports to the host app.
 */
public interface EvdeDexCallback {
    /**
     * Called with the kind of task that failed and a text saying why.
     */
    void onError(TaskType type, String message);

    void onTokenExpired();

    void onConnectionChanged(boolean isConnected);
}
