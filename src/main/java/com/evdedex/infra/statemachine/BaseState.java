/*
 * Base for nested states: entry and exit actions do nothing by default, toString gives the state's
 * name, and events a state does not handle can be passed to its parent state.
 */
package com.evdedex.infra.statemachine;

import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.statemachine.interfaces.IEvent;
import com.evdedex.infra.statemachine.interfaces.IState;

public abstract class BaseState implements IState {

    protected final BaseState parent;
    protected final String name;
    private final String TAG;

    public BaseState(BaseState parent, String name, String tag) {
        this.parent = parent;
        this.name = name;
        TAG = tag;
    }

    @Override
    public void actionOnEntry() {

    }

    @Override
    public void actionOnExit() {

    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The event accepts the parent, which may pass it higher in turn; a state with no parent only
     * logs the event and drops it.
     */
    protected void handleDefaultEvent(IEvent event) {
        if (parent != null) {
            LPMobileLog.d(TAG, name + " doesn't handle event:" + event + ", sending the event to the parent:" + parent);
            LPMobileLog.d(TAG, parent.toString() + " <-<- " + event.toString());
            event.accept(parent);
        } else {
            LPMobileLog.d(TAG, name + " doesn't handle event:" + event + " and there is no parent state. ignoring this event");
        }
    }
}
