/*
 * Carries a plain string as the event message; getMessage returns it as given, null included.
 */
package com.evdedex.api.request.message;

/**
 * A plain text message.
 */
public class TextPublishMessage extends PublishMessage {

    private final String mMessage;

    public TextPublishMessage(String message) {
        mMessage = message;
    }

    @Override
    public Object getMessage() {
        return mMessage;
    }
}
