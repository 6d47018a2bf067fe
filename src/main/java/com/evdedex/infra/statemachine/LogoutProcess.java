package com.evdedex.infra.statemachine;

import com.evdedex.infra.callbacks.LogoutEvdeDexCallBack;

/**
 * The SDK logout run as a process (see IMessaging.logout): it names the callback told of the end.
 */
public abstract class LogoutProcess {

    /**
     * Messaging.logout with a LogoutProcess hands this callback to the plain logout.
     */
    public abstract LogoutEvdeDexCallBack getLogoutCallback();
}
