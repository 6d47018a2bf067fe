/*
 * A plain mutable carrier of a conversation's fields. The copying constructor takes them from a
 * Conversation, turns the state into its enum name and takes the target id as a separate argument.
 * The empty constructor leaves the fields for the caller to fill.
 */
package com.evdedex.messaging.model;

import com.evdedex.api.response.types.CloseReason;

/**
 * A conversation's values as they are changed or reported (state "OPEN" or "CLOSE").
 */
public class ConversationData {

    public String conversationId;
    public String brandId;
    public String targetId;
    public String state;
    public String assignedAgentId;
    public long startTs;
    /**
     * Defaults to -1, meaning not closed, the same as Conversation's close time.
     */
    public long endTs = -1;
    public CloseReason closeReason;

    public ConversationData() {
    }

    public ConversationData(String targetId, Conversation conversation) {
        this.targetId = targetId;
        conversationId = conversation.getConversationServerId();
        brandId = conversation.getBrandId();
        state = conversation.getState().name();
        assignedAgentId = conversation.getAssignedAgentServerId();
        startTs = conversation.getStartTime();
        endTs = conversation.getCloseTime();
        closeReason = conversation.getCloseReason();
    }
}
