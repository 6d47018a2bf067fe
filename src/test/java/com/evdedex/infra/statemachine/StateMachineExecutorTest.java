/*
 * Checks that StateMachineExecutor runs a small door state machine's events on its own
 * HandlerThread, named after the machine, for immediate, delayed and cancelled posts. The Door has
 * a Root parent with Closed and Open children. A Toggle event calls State.handle, which changes
 * state on a matching toggle and otherwise passes the event to handleDefaultEvent, which the log
 * shows reaching Root. The test advances that thread's looper clock by hand through Robolectric to
 * control when delayed events fire, then shuts the machine down.
 */
package com.evdedex.infra.statemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evdedex.infra.statemachine.interfaces.IEvent;
import com.evdedex.infra.statemachine.interfaces.IState;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StateMachineExecutorTest {
    /**
     * Appended on the executor's thread and read on the test thread, hence a copy-on-write list.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();

    /** A door: Closed --open--> Open --close--> Closed; Closed ignores close (goes to the root). */
    private class Door extends BaseStateMachine {
        final Root root = new Root();
        final State closed = new State(root, "Closed");
        final State open = new State(root, "Open");

        Door() {
            super("Door");
            // The first assertion's log starts with Open, so starting in closed adds nothing to
            // the log.
            initActiveState(closed);
        }

        class Root extends BaseState {
            Root() {
                super(null, "Root", "Door");
            }
        }

        class State extends BaseState {
            State(BaseState parent, String name) {
                super(parent, name, "Door");
            }

            @Override
            public void actionOnEntry() {
                log.add(name);
            }

            void handle(Toggle toggle) {
                // A second open toggle while already Open matches neither branch and falls through
                // to the default handling.
                if (this == closed && toggle.open) {
                    changeState(open);
                } else if (this == open && !toggle.open) {
                    changeState(closed);
                } else {
                    handleDefaultEvent(toggle);
                }
            }
        }

        class Toggle implements IEvent {
            final boolean open;

            Toggle(boolean open) {
                this.open = open;
            }

            @Override
            public void accept(IState state) {
                // Root is not a State, so an event passed up to it is only logged; the assertion
                // shows Root's toString to be "Root".
                if (state instanceof State) {
                    ((State) state).handle(this);
                } else {
                    log.add("ignored by " + state);
                }
            }
        }
    }

    /**
     * Sleeps briefly so posts from the test thread can reach the queue, then moves the looper's
     * clock forward by millis; 0 runs only what is already due.
     */
    private static void runQueue(Looper looper, long millis) throws InterruptedException {
        Thread.sleep(50);
        shadowOf(looper).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void postsDelaysAndCancelsEventsOnItsOwnThread() throws Exception {
        Door door = new Door();
        StateMachineExecutor executor = new StateMachineExecutor("Door", door);
        door.setStateMachineExecutor(executor);
        Looper looper = findLooper("Door");

        door.postEvent(door.new Toggle(true));
        door.postEvent(door.new Toggle(true));
        runQueue(looper, 0);
        assertEquals("[Open, ignored by Root]", log.toString());

        door.postDelayEvent(door.new Toggle(false), 1000);
        // Posted with a 1000 ms delay: after 999 ms the door is still open, and one more
        // millisecond reaches 1000 and closes it.
        runQueue(looper, 999);
        assertEquals(door.open, door.activeState());
        runQueue(looper, 1);
        assertEquals(door.closed, door.activeState());

        // The Runnable returned by the post is the token for cancelling it; a full 1000 ms later
        // the door is still closed.
        Runnable cancelled = door.postDelayEvent(door.new Toggle(true), 500);
        door.cancelDelayedEvent(cancelled);
        runQueue(looper, 1000);
        assertEquals(door.closed, door.activeState());

        door.shutDown();
        // Waits up to 2 seconds for the executor's thread to end; once shut down, a delayed post
        // returns null instead of a token.
        looper.getThread().join(2000);
        assertFalse(door.isInitialized());
        assertNull(door.postDelayEvent(door.new Toggle(true), 10));
    }

    /**
     * Scans the live threads for a HandlerThread with this name, returns the first one found, and
     * fails the test if there is none.
     */
    private static Looper findLooper(String threadName) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(threadName) && thread instanceof android.os.HandlerThread) {
                return ((android.os.HandlerThread) thread).getLooper();
            }
        }
        throw new AssertionError("no thread " + threadName);
    }
}
