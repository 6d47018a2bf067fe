/*
 * Base for shutdown steps: subclasses implement shutDown, which takes a completion listener, and
 * getShutDownCallback returns a new callback whose failure and success methods do nothing.
 */
package com.evdedex.infra.statemachine;

import com.evdedex.infra.callbacks.ShutDownEvdeDexCallBack;
import com.evdedex.infra.sdkstatemachine.shutdown.ShutDownCompletionListener;

public abstract class ShutDownProcess {


    public abstract void shutDown( final ShutDownCompletionListener listener);

    public ShutDownEvdeDexCallBack getShutDownCallback(){
        return new ShutDownEvdeDexCallBack() {
            @Override
            public void onShutDownFailed(Exception exception) {

            }

            @Override
            public void onShutDownSucceed() {

            }
        };
    }


}
