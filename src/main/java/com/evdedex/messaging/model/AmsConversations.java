/*
 * Keeps each target's open conversation in a synchronized in-memory map and mirrors it in the
 * conversations table, with DataBaseCommand wrapping each query. Loading, creating and closing
 * update the map (loading does so from inside its query) and return a command that the caller must
 * execute; the table is written only then. Pushed changes arrive through onConversationChanged,
 * which closes the matching open conversation and adds a resolved row. Per-brand subscription ids
 * and the conversation ids with update requests in progress are kept alongside, and clear empties
 * all three collections without touching the database.
 */
package com.evdedex.messaging.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdedex.api.request.UpdateConversationField.ConversationState;
import com.evdedex.api.response.types.CloseReason;
import com.evdedex.api.response.types.TTRType;
import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.database.tables.ConversationsTable;
import com.evdedex.infra.database.tables.MessagesTable;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.utils.LocalBroadcast;
import com.evdedex.messaging.Messaging;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The conversations table through DataBaseCommand, and the open conversation of each target kept
 * in memory.
 */
public class AmsConversations {

    private static final String TAG = AmsConversations.class.getSimpleName();

    private final Messaging mController;
    /**
     * Keyed by target id, holding the one conversation per target that this code treats as open.
     */
    private final Map<String, Conversation> mOpenConversations = new HashMap<>();
    /**
     * Conversation ids with an update request in progress, added and removed by callers.
     */
    private final Set<String> mUpdatesInProgress = new HashSet<>();
    /**
     * Keyed by brand id. A null value means the brand has no subscription.
     */
    private final Map<String, String> mSubscriptionIds = new HashMap<>();

    public AmsConversations(Messaging controller) {
        mController = controller;
    }

    /**
     * True only when the target's open conversation is in memory, not when only the table has one.
     */
    public synchronized boolean isConversationActive(String targetId) {
        return mOpenConversations.containsKey(targetId);
    }

    public synchronized Conversation getConversation(String targetId) {
        return mOpenConversations.get(targetId);
    }

    /**
     * A linear search over the open conversations, matching by server id. Returns null when no
     * conversation with that id is open.
     */
    public synchronized Conversation findByServerId(String conversationId) {
        for (Conversation conversation : mOpenConversations.values()) {
            if (conversation.getConversationServerId().equals(conversationId)) {
                return conversation;
            }
        }
        return null;
    }

    /**
     * Reads the target's open conversation, if any, into memory.
     */
    public DataBaseCommand<Conversation> loadOpenConversation(final String targetId) {
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Conversation>() {
            @Override
            public Conversation query(SQLiteDatabase db) {
                // Filters by target and by the OPEN state's ordinal, sorts by newest start time
                // and limits the result to one row. A target with several open rows therefore
                // loads the latest.
                Cursor cursor = db.query(ConversationsTable.CONVERSATION_TABLE, null, ConversationsTable.KEY_TARGET_ID + "=? AND "
                        + ConversationsTable.KEY_STATE + "=?", new String[]{targetId, String.valueOf(ConversationState.OPEN.ordinal())},
                        null, null, ConversationsTable.KEY_START_TIME + " DESC", "1");
                try {
                    if (!cursor.moveToFirst()) {
                        return null;
                    }
                    Conversation conversation = new Conversation(cursor);
                    // The query runs wherever DataBaseCommand executes it, so the map is written
                    // under the object's lock, like every other access to it.
                    synchronized (AmsConversations.this) {
                        mOpenConversations.put(targetId, conversation);
                    }
                    return conversation;
                } finally {
                    cursor.close();
                }
            }
        });
    }

    /**
     * The service opened a conversation for the target: stored, made the open one, and the
     * target's messages waiting for a conversation move into it.
     */
    public DataBaseCommand<Conversation> createNewConversation(final String targetId, final String brandId, final String conversationId) {
        // The conversation is open in memory as soon as this method returns, before the command
        // runs and even if it never runs.
        final Conversation conversation = new Conversation(conversationId, brandId, targetId, System.currentTimeMillis());
        synchronized (this) {
            mOpenConversations.put(targetId, conversation);
        }
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Conversation>() {
            @Override
            public Conversation query(SQLiteDatabase db) {
                ContentValues values = new ContentValues();
                values.put(ConversationsTable.KEY_CONVERSATION_ID, conversationId);
                values.put(ConversationsTable.KEY_BRAND_ID, brandId);
                values.put(ConversationsTable.KEY_TARGET_ID, targetId);
                values.put(ConversationsTable.KEY_START_TIME, conversation.getStartTime());
                values.put(ConversationsTable.KEY_STATE, ConversationState.OPEN.ordinal());
                db.insert(ConversationsTable.CONVERSATION_TABLE, null, values);
                ContentValues moved = new ContentValues();
                moved.put(MessagesTable.KEY_CONVERSATION_ID, conversationId);
                // Messages stored under the target's pending id are moved into the new
                // conversation. HandlePendingMessagesTask relies on this when it reads by the open
                // conversation's id.
                db.update(MessagesTable.MESSAGES_TABLE, moved, MessagesTable.KEY_CONVERSATION_ID + "=?",
                        new String[]{AmsMessages.getPendingConversationId(targetId)});
                return conversation;
            }
        });
    }

    /**
     * Closes the conversation locally with the data's reason and end time; the command gives the
     * closed conversation.
     */
    public DataBaseCommand<Conversation> updateClosedConversation(final ConversationData data, boolean updateUI) {
        final Conversation conversation;
        synchronized (this) {
            // The conversation is removed by target id, so data.targetId must be set;
            // onConversationChanged fills it in before calling.
            conversation = mOpenConversations.remove(data.targetId);
        }
        // A missing reason defaults to SYSTEM, and a non-positive end time defaults to now; for
        // example, endTs 0 gives the current time.
        final CloseReason closeReason = data.closeReason != null ? data.closeReason : CloseReason.SYSTEM;
        final long closeTime = data.endTs > 0 ? data.endTs : System.currentTimeMillis();
        if (conversation != null) {
            conversation.setClosed(closeReason, closeTime);
        }
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Conversation>() {
            @Override
            public Conversation query(SQLiteDatabase db) {
                ContentValues values = new ContentValues();
                values.put(ConversationsTable.KEY_STATE, ConversationState.CLOSE.ordinal());
                values.put(ConversationsTable.KEY_CLOSE_REASON, closeReason.ordinal());
                values.put(ConversationsTable.KEY_CLOSE_TIME, closeTime);
                // The row is updated by server id even when no conversation was open in memory.
                db.update(ConversationsTable.CONVERSATION_TABLE, values, ConversationsTable.KEY_CONVERSATION_ID + "=?",
                        new String[]{data.conversationId});
                if (conversation != null) {
                    return conversation;
                }
                // With nothing in memory, the closed conversation is read back from the row just
                // updated. The result is null if that id has no row.
                Cursor cursor = db.query(ConversationsTable.CONVERSATION_TABLE, null, ConversationsTable.KEY_CONVERSATION_ID + "=?",
                        new String[]{data.conversationId}, null, null, null);
                try {
                    return cursor.moveToFirst() ? new Conversation(cursor) : null;
                } finally {
                    cursor.close();
                }
            }
        });
    }

    /**
     * A change the service pushed: closing the open conversation closes it here too and adds the
     * resolved row.
     */
    public void onConversationChanged(final ConversationData data) {
        Conversation conversation = findByServerId(data.conversationId);
        // Only a CLOSE change for a conversation open here is acted on. Other states and unknown
        // ids are ignored.
        if (conversation == null || !ConversationState.CLOSE.name().equals(data.state)) {
            return;
        }
        LPMobileLog.d(TAG, "conversation " + data.conversationId + " closed by the service");
        // The target is taken from the in-memory conversation, so updateClosedConversation removes
        // the right map entry.
        data.targetId = conversation.getTargetId();
        updateClosedConversation(data, true).setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Conversation>() {
            @Override
            public void onResult(Conversation closed) {
                // Runs after the close is written and adds the resolved message with the same
                // reason and time the close used.
                new ConversationUtils(mController).addResolvedMessage(closed.getBrandId(), closed.getConversationServerId(),
                        closed.getAssignedAgentServerId(), closed.getCloseReason(), closed.getCloseTime(), true, null);
            }
        }).execute();
    }

    public void updateLastServerSequenceByConvId(String conversationId, int sequence) {
        // Passes a gap of 0 and no UI update. A null command means the conversation is not open
        // here, and nothing is written.
        DataBaseCommand<Boolean> command = updateLastServerSequenceByConvId(conversationId, sequence, 0, false);
        if (command != null) {
            command.execute();
        }
    }

    /**
     * Raises the conversation's last sequence the service has sent to lastSequence; null when the
     * conversation is not open here. The command gives true once the table is written.
     */
    public DataBaseCommand<Boolean> updateLastServerSequenceByConvId(final String conversationId, final int lastSequence, int gap, boolean shouldUpdateUI) {
        final Conversation conversation = findByServerId(conversationId);
        if (conversation == null) {
            return null;
        }
        // The in-memory sequence only moves forward: a sequence of 5 when 7 is held leaves 7.
        synchronized (this) {
            if (lastSequence > conversation.getLastServerSequence()) {
                conversation.setLastServerSequence(lastSequence);
            }
        }
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Boolean>() {
            @Override
            public Boolean query(SQLiteDatabase db) {
                ContentValues values = new ContentValues();
                values.put(ConversationsTable.KEY_LAST_SERVER_SEQUENCE, lastSequence);
                // The row is written only when its stored sequence is lower, which matches the
                // forward-only rule in memory.
                db.update(ConversationsTable.CONVERSATION_TABLE, values, ConversationsTable.KEY_CONVERSATION_ID + "=? AND "
                        + ConversationsTable.KEY_LAST_SERVER_SEQUENCE + "<?", new String[]{conversationId, String.valueOf(lastSequence)});
                return true;
            }
        });
    }

    /**
     * Deletes the brand's closed conversations and their messages.
     */
    public void deleteClosedConversations(final String brandId) {
        new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Integer>() {
            @Override
            public Integer query(SQLiteDatabase db) {
                // A subquery that selects the brand's closed conversation ids. Its two
                // placeholders take the same args as the conversation delete below.
                String closed = "SELECT " + ConversationsTable.KEY_CONVERSATION_ID + " FROM " + ConversationsTable.CONVERSATION_TABLE + " WHERE "
                        + ConversationsTable.KEY_BRAND_ID + "=? AND " + ConversationsTable.KEY_STATE + "=?";
                String[] args = {brandId, String.valueOf(ConversationState.CLOSE.ordinal())};
                // Messages are deleted first, because once the conversation rows are gone the
                // subquery would find no ids.
                db.delete(MessagesTable.MESSAGES_TABLE, MessagesTable.KEY_CONVERSATION_ID + " IN (" + closed + ")", args);
                int rows = db.delete(ConversationsTable.CONVERSATION_TABLE, ConversationsTable.KEY_BRAND_ID + "=? AND " + ConversationsTable.KEY_STATE + "=?", args);
                // The broadcast is sent from inside the query, after both deletes.
                LocalBroadcast.sendBroadcast(AmsMessages.MESSAGES_UPDATED);
                return rows;
            }
        }).execute();
    }

    public void updateTTRType(final String conversationId, final TTRType ttrType) {
        new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Integer>() {
            @Override
            public Integer query(SQLiteDatabase db) {
                ContentValues values = new ContentValues();
                // The kind is stored as its ordinal, which getTTRType maps back through
                // TTRType.values(). Reordering the enum therefore changes what stored values mean.
                values.put(ConversationsTable.KEY_TTR_TYPE, ttrType.ordinal());
                return db.update(ConversationsTable.CONVERSATION_TABLE, values, ConversationsTable.KEY_CONVERSATION_ID + "=?", new String[]{conversationId});
            }
        }).execute();
    }

    /**
     * The conversation's time-to-respond kind; null when not set.
     */
    public DataBaseCommand<TTRType> getTTRType(final String conversationId) {
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<TTRType>() {
            @Override
            public TTRType query(SQLiteDatabase db) {
                Cursor cursor = db.query(ConversationsTable.CONVERSATION_TABLE, new String[]{ConversationsTable.KEY_TTR_TYPE},
                        ConversationsTable.KEY_CONVERSATION_ID + "=?", new String[]{conversationId}, null, null, null);
                try {
                    // Returns null both when the conversation has no row and when the column is
                    // null.
                    return cursor.moveToFirst() && !cursor.isNull(0) ? TTRType.values()[cursor.getInt(0)] : null;
                } finally {
                    cursor.close();
                }
            }
        });
    }

    public synchronized void addUpdateRequestInProgress(String conversationId) {
        mUpdatesInProgress.add(conversationId);
    }

    public synchronized void removeUpdateRequestInProgress(String conversationId) {
        mUpdatesInProgress.remove(conversationId);
    }

    /**
     * The brand's subscription to conversation changes (SubscribeExConversationsTask), null if none.
     */
    public synchronized String getSubscriptionId(String brandId) {
        return mSubscriptionIds.get(brandId);
    }

    public synchronized void setSubscriptionId(String brandId, String subscriptionId) {
        mSubscriptionIds.put(brandId, subscriptionId);
    }

    public synchronized void clear() {
        // Only memory is emptied; database rows stay.
        mSubscriptionIds.clear();
        mOpenConversations.clear();
        mUpdatesInProgress.clear();
    }
}
