package com.evdedex.messaging.model;

/**
 * The agent of a conversation, as checkAgentID reports it.
 */
public class AgentData {
}
