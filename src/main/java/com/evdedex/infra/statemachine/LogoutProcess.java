package com.evdedex.infra.statemachine;

/**
 * The SDK logout run as a process (see IMessaging.logout); its steps belong to the remaining
 * commands.
 */
public abstract class LogoutProcess {
}
