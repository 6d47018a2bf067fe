/*
 * Contract for scheduling an event after a delay, which returns a Cancelable handle, and for
 * shutdown.
 */
package com.evdedex.infra.statemachine.interfaces;

public interface IEventScheduler {
    void shutdown();

    Cancelable schedule(IEvent event, long delayInMills);

    interface Cancelable {
        void cancel();
    }
}
