package com.evdedex.messaging.model;

/**
 * The agent of a conversation, as checkAgentID reports it.
 */
public class AgentData {

    /**
     * Set once in the constructor and never changed. None is checked, so any may be null.
     */
    public final String mAgentId;
    public final String mFirstName;
    public final String mLastName;

    public AgentData(String agentId, String firstName, String lastName) {
        mAgentId = agentId;
        mFirstName = firstName;
        mLastName = lastName;
    }
}
