package com.evdedex.infra.statemachine;

/**
 * The SDK start run as a process (see IMessaging.init); its steps belong to the remaining
 * commands.
 */
public abstract class InitProcess {
}
