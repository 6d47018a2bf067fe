package com.evdedex.messaging;

/**
 * The socket task a failure is reported for.
 */
public enum SocketTaskType {
    QUERY_MESSAGES
}
