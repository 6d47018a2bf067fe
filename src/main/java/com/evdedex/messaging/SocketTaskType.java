package com.evdedex.messaging;

/**
 * The socket task a failure is reported for.
 */
public enum SocketTaskType {
    QUERY_MESSAGES, GET_CLOCK, GET_CONSUMER_USER, UNSUBSCRIBE_EX_CONVERSATIONS, SUBSCRIBE_EX_CONVERSATIONS, GET_AGENT_USER
}
