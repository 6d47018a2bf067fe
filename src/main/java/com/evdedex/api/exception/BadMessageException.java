package com.evdedex.api.exception;

/**
 * An event from the chat service that cannot be read as a message.
 */
public class BadMessageException extends Exception {

    /**
     * The text is for logs; ContentEventNotification puts the raw event JSON in it.
     */
    public BadMessageException(String message) {
        super(message);
    }
}
