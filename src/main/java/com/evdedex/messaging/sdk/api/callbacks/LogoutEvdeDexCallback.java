package com.evdedex.messaging.sdk.api.callbacks;

/**
 * Told once EvdeDex.logOut has finished.
 */
public interface LogoutEvdeDexCallback {
    void onLogoutSucceed();

    /**
     * It takes no argument, unlike LogoutEvdeDexCallBack's onLogoutFailed(Exception).
     */
    void onLogoutFailed();
}
