package com.evdedex.infra.sdkstatemachine.shutdown;

/**
 * A part that releases its threads and files when the SDK shuts down.
 */
public interface ShutDown {
    /**
     * Each part releases its own threads and files here.
     */
    void shutDown();
}
