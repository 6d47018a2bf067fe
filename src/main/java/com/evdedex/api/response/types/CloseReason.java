package com.evdedex.api.response.types;

/**
 * Who closed a conversation.
 */
public enum CloseReason {
    /**
     * Names must match the service's text exactly; ExConversationChangeNotification reads them
     * with valueOf.
     */
    AGENT, CONSUMER, SYSTEM
}
