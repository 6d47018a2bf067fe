package com.evdedex.infra.statemachine.interfaces;

/**
 * A state of a state machine; events are applied to it through IEvent.accept.
 */
public interface IState {
    /**
     * Runs when the machine enters this state. actionOnExit runs when it leaves.
     */
    void actionOnEntry();

    void actionOnExit();
}
