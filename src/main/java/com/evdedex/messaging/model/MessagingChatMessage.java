package com.evdedex.messaging.model;

import com.evdedex.infra.model.Message;
import com.evdedex.infra.utils.EncryptionVersion;

/**
 * A chat message with its kind and delivery state; both are stored by ordinal, so new constants go
 * at the end.
 */
public class MessagingChatMessage extends Message {

    /**
     * SYSTEM_RESOLVED is the kind of the closing row ConversationUtils adds.
     */
    public enum MessageType {
        CONSUMER, AGENT, SYSTEM_RESOLVED, FILE, JSON
    }

    public enum MessageState {
        /**
         * ERROR is what MessageTimeoutQueue sets when no ack comes within 30 seconds.
         */
        PENDING, SENT, RECEIVED, READ, ERROR, QUEUED
    }

    /**
     * Both are final, so another kind or state needs a new object.
     */
    private final MessageType mMessageType;
    private final MessageState mMessageState;

    public MessagingChatMessage(String originatorId, String message, long timeStamp, String conversationId, String eventId,
                                MessageType messageType, MessageState messageState, EncryptionVersion encryptionVersion) {
        super(originatorId, message, timeStamp, conversationId, eventId, encryptionVersion);
        mMessageType = messageType;
        mMessageState = messageState;
    }

    public MessageType getMessageType() {
        return mMessageType;
    }

    public MessageState getMessageState() {
        return mMessageState;
    }
}
