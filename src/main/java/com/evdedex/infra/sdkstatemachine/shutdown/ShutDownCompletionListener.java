package com.evdedex.infra.sdkstatemachine.shutdown;

/**
 * Notified once a shutdown process finishes.
 */
public interface ShutDownCompletionListener {
    /**
     * Called once the shutdown it was handed to has finished.
     */
    void shutDownCompleted();
}
