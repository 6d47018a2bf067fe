/*
 * Exposes the state a state machine is currently in.
 */
package com.evdedex.infra.statemachine.interfaces;

public interface IStateMachine {
    IState activeState();
}
