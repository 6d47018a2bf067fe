/*
 * Holds one push message. Sender, name and text are fixed at construction, while the unread count,
 * conversation id, collapse key and backend service are filled in afterwards through setters.
 */
package com.evdedex.infra.model;

/**
 * A chat push: who it is from, the sender's name and text, and its conversation details.
 */
public class PushMessage {

    private final String mFrom;
    private final String mName;
    private final String mMessage;
    /**
     * Stays -1 until setCurrentUnreadMessagesCounter is called, so readers can tell an unset count
     * from zero.
     */
    private int mCurrentUnreadMessagesCounter = -1;
    /**
     * These stay null until their setters are called.
     */
    private String mConversationId;
    private String mCollapseKey;
    private String mBackendService;

    public PushMessage(String from, String name, String message) {
        mFrom = from;
        mName = name;
        mMessage = message;
    }

    public String getFrom() {
        return mFrom;
    }

    public String getName() {
        return mName;
    }

    public String getMessage() {
        return mMessage;
    }

    public int getCurrentUnreadMessagesCounter() {
        return mCurrentUnreadMessagesCounter;
    }

    public void setCurrentUnreadMessagesCounter(int counter) {
        mCurrentUnreadMessagesCounter = counter;
    }

    public String getConversationId() {
        return mConversationId;
    }

    public void setConversationId(String conversationId) {
        mConversationId = conversationId;
    }

    public String getCollapseKey() {
        return mCollapseKey;
    }

    public void setCollapseKey(String collapseKey) {
        mCollapseKey = collapseKey;
    }

    public String getBackendService() {
        return mBackendService;
    }

    public void setBackendService(String backendService) {
        mBackendService = backendService;
    }
}
