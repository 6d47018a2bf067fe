package com.evdedex.infra.statemachine;

import com.evdedex.infra.callbacks.InitEvdeDexCallBack;

/**
 * The SDK start run as a process (see IMessaging.init): it names the callback told of the end.
 */
public abstract class InitProcess {

    /**
     * Messaging.init with an InitProcess hands this callback to the plain init.
     */
    public abstract InitEvdeDexCallBack getInitCallback();
}
