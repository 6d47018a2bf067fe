package com.evdedex.messaging.commands.tasks;

import com.evdedex.messaging.SocketTaskType;

/**
 * Told when a socket task finished or failed.
 */
public interface BaseAmsSocketConnectionCallback {
    void onTaskSuccess();

    /**
     * type names the failed task, and error holds its reason.
     */
    void onTaskError(SocketTaskType type, Throwable error);
}
