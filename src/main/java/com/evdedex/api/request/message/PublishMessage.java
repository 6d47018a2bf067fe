package com.evdedex.api.request.message;

/**
 * What a content event carries as its message.
 */
public abstract class PublishMessage {

    /**
     * The message as it goes in the event: a string, or JSON for the structured kinds.
     */
    public abstract Object getMessage();
}
