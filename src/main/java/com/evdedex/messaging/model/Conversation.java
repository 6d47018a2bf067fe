/*
 * Holds one conversation, built either fresh as OPEN with a start time, or from a cursor row of
 * the conversations table. The id, brand, target and start time are final. State, close data and
 * last server sequence change only through package-private setters, so only this package can close
 * a conversation or move its sequence. Enums are rebuilt from stored ordinals.
 */
package com.evdedex.messaging.model;

import android.database.Cursor;

import com.evdedex.api.request.UpdateConversationField.ConversationState;
import com.evdedex.api.response.types.CloseReason;
import com.evdedex.infra.database.tables.ConversationsTable;

/**
 * One conversation as the conversations table keeps it.
 */
public class Conversation {

    private final String mConversationServerId;
    private final String mBrandId;
    private final String mTargetId;
    private ConversationState mState;
    private String mAssignedAgentServerId;
    private final long mStartTime;
    private long mCloseTime;
    private CloseReason mCloseReason;
    /**
     * Stays -1 until a server sequence is recorded.
     */
    private int mLastServerSequence;

    public Conversation(String conversationServerId, String brandId, String targetId, long startTime) {
        mConversationServerId = conversationServerId;
        mBrandId = brandId;
        mTargetId = targetId;
        mStartTime = startTime;
        mState = ConversationState.OPEN;
        // -1 means not closed; ConversationData uses the same default for endTs.
        mCloseTime = -1;
        mLastServerSequence = -1;
    }

    /**
     * The cursor must already be on a row, and columns are found by name.
     */
    public Conversation(Cursor cursor) {
        mConversationServerId = cursor.getString(cursor.getColumnIndex(ConversationsTable.KEY_CONVERSATION_ID));
        mBrandId = cursor.getString(cursor.getColumnIndex(ConversationsTable.KEY_BRAND_ID));
        mTargetId = cursor.getString(cursor.getColumnIndex(ConversationsTable.KEY_TARGET_ID));
        mAssignedAgentServerId = cursor.getString(cursor.getColumnIndex(ConversationsTable.KEY_ASSIGNED_AGENT_ID));
        mStartTime = cursor.getLong(cursor.getColumnIndex(ConversationsTable.KEY_START_TIME));
        mCloseTime = cursor.getLong(cursor.getColumnIndex(ConversationsTable.KEY_CLOSE_TIME));
        int closeReason = cursor.getInt(cursor.getColumnIndex(ConversationsTable.KEY_CLOSE_REASON));
        // A negative stored reason becomes null; for example, -1 gives null and 0 gives the first
        // CloseReason constant.
        mCloseReason = closeReason < 0 ? null : CloseReason.values()[closeReason];
        // The state is stored by ordinal, so ConversationState must keep its order.
        mState = ConversationState.values()[cursor.getInt(cursor.getColumnIndex(ConversationsTable.KEY_STATE))];
        mLastServerSequence = cursor.getInt(cursor.getColumnIndex(ConversationsTable.KEY_LAST_SERVER_SEQUENCE));
    }

    public String getConversationServerId() {
        return mConversationServerId;
    }

    public String getBrandId() {
        return mBrandId;
    }

    public String getTargetId() {
        return mTargetId;
    }

    public ConversationState getState() {
        return mState;
    }

    public String getAssignedAgentServerId() {
        return mAssignedAgentServerId;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getCloseTime() {
        return mCloseTime;
    }

    public CloseReason getCloseReason() {
        return mCloseReason;
    }

    public int getLastServerSequence() {
        return mLastServerSequence;
    }

    void setLastServerSequence(int lastServerSequence) {
        mLastServerSequence = lastServerSequence;
    }

    /**
     * Sets the state, reason and time together, so a closed conversation always has its reason and
     * close time.
     */
    void setClosed(CloseReason closeReason, long closeTime) {
        mState = ConversationState.CLOSE;
        mCloseReason = closeReason;
        mCloseTime = closeTime;
    }
}
