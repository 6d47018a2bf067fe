/*
 * Holds a state machine's active state and routes events to it, either directly on the caller's
 * thread through apply or asynchronously through an executor. The executor must be set with
 * setStateMachineExecutor before posting, scheduling, cancelling, shutting down or checking
 * initialization. The first state is set with initActiveState, which runs no entry action; after
 * that, changeState runs the old state's exit action and then the new state's entry action.
 */
package com.evdedex.infra.statemachine;

import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.sdkstatemachine.shutdown.ShutDown;
import com.evdedex.infra.statemachine.interfaces.IEvent;
import com.evdedex.infra.statemachine.interfaces.IState;
import com.evdedex.infra.statemachine.interfaces.IStateMachine;
import com.evdedex.infra.statemachine.interfaces.IStateMachineExecutor;

public abstract class BaseStateMachine implements IStateMachine, ShutDown {

    /**
     * Each machine's own tag, used for its logging.
     */
    private final String TAG;
    /**
     * Null until initActiveState runs, and apply and changeState need it to be set.
     */
    protected IState activeState = null;

    private IStateMachineExecutor mStateMachineExecutor;

    protected BaseStateMachine(String tag) {
        TAG = tag;
    }

    public String getTag() {
        return TAG;
    }

    public void initActiveState(IState state) {
        activeState = state;
    }

    public IState activeState() {
        return activeState;
    }

    public void setStateMachineExecutor(IStateMachineExecutor stateMachineExecutor) {
        this.mStateMachineExecutor = stateMachineExecutor;
    }


    public void postEvent(IEvent event) {
        mStateMachineExecutor.post(event);
    }

    /**
     * Returns the handle that cancelDelayedEvent takes.
     */
    public Runnable postDelayEvent(IEvent event,
                                   long delayTimeInMilliseconds) {
        return mStateMachineExecutor.schedule(event, delayTimeInMilliseconds);
    }

    public void cancelDelayedEvent(Runnable runnable) {
        mStateMachineExecutor.cancel(runnable);
    }

    /**
     * The state changes first, so the new state receives the event after its entry action has run.
     */
    public void changeStateAndPassEvent(IState state, IEvent event) {
        changeState(state);
        apply(event);
    }

    public void apply(IEvent event) {
        LPMobileLog.d(TAG, activeState().toString() + " <-<- " + event.toString());
        event.accept(activeState());
    }

    public void changeState(IState state) {
        activeState.actionOnExit();
        LPMobileLog.d(TAG, activeState + " -> " + state);
        activeState = state;
        activeState.actionOnEntry();
    }


    public void shutDown() {
        mStateMachineExecutor.shutdown();
    }

    public boolean isInitialized() {
        return mStateMachineExecutor.isInitialized();
    }
}
