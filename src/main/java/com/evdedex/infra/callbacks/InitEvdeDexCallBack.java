package com.evdedex.infra.callbacks;

/**
 * Told once the SDK start has finished or failed.
 */
public interface InitEvdeDexCallBack {
    void onInitSucceed();

    /**
     * Called instead of onInitSucceed, with what stopped the start.
     */
    void onInitFailed(Exception e);
}
