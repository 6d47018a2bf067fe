/*
 * Holds what one conversation row displays: message text, timestamp, message type and, set later,
 * agent avatar URL, message state and event id. Type and state arrive as int ordinals and are
 * turned into MessagingChatMessage enum values, so callers must pass indexes matching the enum's
 * declaration order.
 */
package com.evdedex.infra.messaging_ui.view.adapter;

import com.evdedex.messaging.model.MessagingChatMessage;

/**
 * This class wrap the data that a row in the conversation view should display
 */
public class MessageRow {

    private static final String TAG = "MessageRow";

    private String mMessage;
    private long mTimestamp;

    private String mAgentAvatarUrl;
    private MessagingChatMessage.MessageType mMessageType;
    private String mEventId;


    /**
     * Null until setMessageState is called; the constructor leaves it unset.
     */
    private MessagingChatMessage.MessageState mMessageState;

    public MessageRow(String message, long timestamp, int messageType) {
        mMessage = message;
        mTimestamp = timestamp;
        // An index outside 0 to values().length - 1 throws ArrayIndexOutOfBoundsException; for
        // example 2 selects the third declared MessageType.
        mMessageType = MessagingChatMessage.MessageType.values()[messageType];
    }

    /**
     * @param agentAvatarUrl avatar agent url
     */
    public void setAgentAvatarUrl(String agentAvatarUrl) {
        mAgentAvatarUrl = agentAvatarUrl;
    }

    /**
     * Sets message state by its ordinal index
     */
    public void setMessageState(int messageStateIndex) {
        mMessageState = MessagingChatMessage.MessageState.values()[messageStateIndex];
    }

    public String getAgentAvatarUrl() {
        return mAgentAvatarUrl;
    }

    public String getMessage() {
        return mMessage;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public MessagingChatMessage.MessageType getMessageType() {
        return mMessageType;
    }

    public MessagingChatMessage.MessageState getMessageState() {
        return mMessageState;
    }

    public void setEventId(String eventId) {
        mEventId = eventId;
    }

    public String getEventId() {
        return mEventId;
    }
}
