package com.evdedex.infra.callbacks;

/**
 * Told once the SDK's shutdown has finished or failed.
 */
public interface ShutDownEvdeDexCallBack {
    void onShutDownSucceed();

    /**
     * Called instead of onShutDownSucceed, with the cause of the failure.
     */
    void onShutDownFailed(Exception exception);
}
