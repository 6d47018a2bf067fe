package com.evdedex.api;

import com.evdedex.messaging.TaskType;

/**
 * EvdeDexCallback doing nothing on each event; hosts override the ones they need.
 */
public class EvdeDexCallbackImpl implements EvdeDexCallback {

    /**
     * Errors are dropped unless a subclass overrides this; nothing is logged here.
     */
    @Override
    public void onError(TaskType type, String message) {
    }

    @Override
    public void onTokenExpired() {
    }

    @Override
    public void onConnectionChanged(boolean isConnected) {
    }
}
