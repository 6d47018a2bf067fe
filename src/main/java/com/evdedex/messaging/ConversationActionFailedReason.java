package com.evdedex.messaging;

/**
 * Errors that can happen when the user tries to invoke one of the conversation actions such as:
 * mark/unmark as urgent
 * resolve conversation
 */
public enum ConversationActionFailedReason {
    /**
     * Returned by the conversation actions in IMessaging.
     */
    NO_NETWORK,
    CONVERSATION_NOT_ACTIVE,
}
