/*
 * Tracks sent messages that wait for an ack. add posts a timeout runnable on the main looper and
 * records it, along with the event id, under the request id; remove cancels it. If the runnable
 * runs first, it drops both entries and marks the message ERROR through AmsMessages. All map
 * access holds the instance lock.
 */
package com.evdedex.messaging.model;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Sent messages waiting for the service's ack, by request id; a message not acked in time is
 * marked ERROR.
 */
public class MessageTimeoutQueue {

    /**
     * 30000 ms, so 30 seconds.
     */
    static final long ACK_TIMEOUT_MS = 30000;

    private final AmsMessages mAmsMessages;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Runnable> mWaiting = new HashMap<>();
    private final Map<Integer, String> mEventIds = new HashMap<>();

    MessageTimeoutQueue(AmsMessages amsMessages) {
        mAmsMessages = amsMessages;
    }

    public synchronized void add(final int requestId, final String eventId) {
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                // Checked under the lock so that a remove that got there first wins: the runnable
                // then finds no entry and returns without marking anything.
                synchronized (MessageTimeoutQueue.this) {
                    if (mWaiting.remove(requestId) == null) {
                        return;
                    }
                    mEventIds.remove(requestId);
                }
                // The state is updated after the lock is released.
                mAmsMessages.updateMessageState(eventId, MessagingChatMessage.MessageState.ERROR);
            }
        };
        mWaiting.put(requestId, timeout);
        mEventIds.put(requestId, eventId);
        mHandler.postDelayed(timeout, ACK_TIMEOUT_MS);
    }

    public synchronized void remove(int requestId) {
        Runnable timeout = mWaiting.remove(requestId);
        mEventIds.remove(requestId);
        if (timeout != null) {
            mHandler.removeCallbacks(timeout);
        }
    }

    synchronized void clear() {
        for (Runnable timeout : mWaiting.values()) {
            mHandler.removeCallbacks(timeout);
        }
        mWaiting.clear();
        mEventIds.clear();
    }

    /**
     * Whether the message with the event id was sent and its ack has not come yet.
     */
    public synchronized boolean isWaiting(String eventId) {
        // containsValue scans every waiting entry, so the cost grows with the number of messages
        // in flight.
        return mEventIds.containsValue(eventId);
    }
}
