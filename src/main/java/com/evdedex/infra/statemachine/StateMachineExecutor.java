/*
 * Runs a state machine's events on its own dispatch queue. Each posted or scheduled event is
 * wrapped in a runnable that, when the queue runs it, delivers the event to the state that is
 * active at that moment, not the one active when it was posted. Once the queue reports it is not
 * alive, post and cancel do nothing, schedule returns null, and isInitialized returns false.
 */
package com.evdedex.infra.statemachine;

import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.statemachine.interfaces.IEvent;
import com.evdedex.infra.statemachine.interfaces.IStateMachine;
import com.evdedex.infra.statemachine.interfaces.IStateMachineExecutor;
import com.evdedex.infra.utils.DispatchQueue;

public class StateMachineExecutor implements IStateMachineExecutor {

    private final String logTag;
    private final IStateMachine stateMachine;
    private DispatchQueue mDispatchQueue;

    public StateMachineExecutor(String tag, IStateMachine stateMachine) {
        this.logTag = tag;
        this.stateMachine = stateMachine;
        mDispatchQueue = new DispatchQueue(logTag);
    }

    public void shutdown() {
        mDispatchQueue.dispose();
    }

    @Override
    public boolean isInitialized() {
        return !isThreadDead();
    }

    @Override
    public void post(IEvent event) {
        if (isThreadDead()){
            return;
        }

        mDispatchQueue.postRunnable(new RunnableWrapper(event));
    }

    @Override
    public Runnable schedule(IEvent event, long delayTimeInMilliseconds) {
        if (isThreadDead()) {
            return null;
        }

        // The wrapper itself is returned so the caller can later pass it to cancel to remove it
        // from the queue.
        RunnableWrapper delayedEvent = new RunnableWrapper(event);
        mDispatchQueue.postRunnable(delayedEvent, delayTimeInMilliseconds);
        return delayedEvent;
    }

    @Override
    public void cancel(Runnable runnable) {
        if (isThreadDead()){
            return;
        }

        mDispatchQueue.removeRunnable(runnable);
    }

    /**
     * Logs a warning each time it finds the queue dead, so repeated calls on a dead queue log
     * repeatedly.
     */
    private boolean isThreadDead() {
        if (!mDispatchQueue.isAlive()) {
            LPMobileLog.w(logTag, "State Machine DispatchQueue is dead.");
            return true;
        }
        return false;
    }

    class RunnableWrapper implements Runnable {
        final IEvent event;

        RunnableWrapper(IEvent event) {
            this.event = event;
        }

        @Override
        public void run() {
            // The active state is read when the runnable runs, so a state change made while the
            // event was queued sends the event to the new state.
            LPMobileLog.d(logTag, stateMachine.activeState().toString() + " <-<- " + event.toString());
            event.accept(stateMachine.activeState());
        }
    }
}
