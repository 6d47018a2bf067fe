package com.evdedex.infra.statemachine.interfaces;

/**
 * Runs a state machine's events one after the other on its own thread.
 */
public interface IStateMachineExecutor {
    void post(IEvent event);

    /**
     * @return the handle that cancel takes
     */
    Runnable schedule(IEvent event, long delayTimeInMilliseconds);

    void cancel(Runnable runnable);

    void shutdown();

    boolean isInitialized();
}
