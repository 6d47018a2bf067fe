package com.evdedex.infra.statemachine.interfaces;

/**
 * An event; accept picks the state's handler for it.
 */
public interface IEvent {
    void accept(IState state);
}
