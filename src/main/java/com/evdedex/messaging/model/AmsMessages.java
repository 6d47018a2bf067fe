package com.evdedex.messaging.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evdedex.api.request.PublishEvent;
import com.evdedex.api.response.events.ContentEventNotification;
import com.evdedex.infra.controller.DBEncryptionHelper;
import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.database.tables.ConversationsTable;
import com.evdedex.infra.database.tables.MessagesTable;
import com.evdedex.infra.messaging_ui.view.adapter.MessageRow;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.infra.utils.EncryptionVersion;
import com.evdedex.infra.utils.LocalBroadcast;
import com.evdedex.messaging.Messaging;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The messages table through DataBaseCommand: stores sent and received messages, applies acks,
 * reads the rows the conversation screen shows. Every change is told by the MESSAGES_UPDATED
 * local broadcast.
 */
public class AmsMessages {

    public static final String MESSAGES_UPDATED = "MESSAGES_UPDATED";
    /**
     * New rows are written with VERSION_1. Each row stores its own version, so rows written with
     * another version still decrypt.
     */
    private static final EncryptionVersion STORED_ENCRYPTION = EncryptionVersion.VERSION_1;

    private final Messaging mController;
    public final MessageTimeoutQueue mMessageTimeoutQueue = new MessageTimeoutQueue(this);

    public AmsMessages(Messaging controller) {
        mController = controller;
    }

    public DataBaseCommand<Long> addMessage(final MessagingChatMessage message, final boolean updateUI) {
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Long>() {
            @Override
            public Long query(SQLiteDatabase db) {
                ContentValues values = new ContentValues();
                values.put(MessagesTable.KEY_EVENT_ID, message.getEventId());
                values.put(MessagesTable.KEY_SERVER_SEQUENCE, message.getServerSequence());
                values.put(MessagesTable.KEY_CONVERSATION_ID, message.getConversationId());
                values.put(MessagesTable.KEY_TEXT, DBEncryptionHelper.encrypt(STORED_ENCRYPTION, message.getMessage()));
                values.put(MessagesTable.KEY_CONTENT_TYPE, message.getContentType());
                values.put(MessagesTable.KEY_MESSAGE_TYPE, message.getMessageType().ordinal());
                values.put(MessagesTable.KEY_STATUS, message.getMessageState().ordinal());
                values.put(MessagesTable.KEY_ORIGINATOR_ID, message.getOriginatorId());
                values.put(MessagesTable.KEY_TIMESTAMP, message.getTimeStamp());
                values.put(MessagesTable.KEY_ENCRYPTION_VERSION, STORED_ENCRYPTION.getValue());
                // On a constraint conflict the existing row is kept and -1 is returned.
                long rowId = db.insertWithOnConflict(MessagesTable.MESSAGES_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (updateUI) {
                    LocalBroadcast.sendBroadcast(MESSAGES_UPDATED);
                }
                return rowId;
            }
        });
    }

    /**
     * The service accepted a sent message (also one sent again after an error): it gets its
     * sequence, conversation and state SENT, unless it was read already.
     */
    public void updateOnMessageAck(String targetId, final String conversationId, final String eventId, final int sequence) {
        new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Integer>() {
            @Override
            public Integer query(SQLiteDatabase db) {
                ContentValues values = new ContentValues();
                values.put(MessagesTable.KEY_SERVER_SEQUENCE, sequence);
                values.put(MessagesTable.KEY_CONVERSATION_ID, conversationId);
                values.put(MessagesTable.KEY_STATUS, MessagingChatMessage.MessageState.SENT.ordinal());
                // A message already READ keeps that state rather than dropping back to SENT. The
                // broadcast is sent even when no row matched.
                int rows = db.update(MessagesTable.MESSAGES_TABLE, values, MessagesTable.KEY_EVENT_ID + "=? AND "
                        + MessagesTable.KEY_STATUS + "<>?", new String[]{eventId, String.valueOf(MessagingChatMessage.MessageState.READ.ordinal())});
                LocalBroadcast.sendBroadcast(MESSAGES_UPDATED);
                return rows;
            }
        }).execute();
    }

    public void updateMessageState(final String eventId, final MessagingChatMessage.MessageState state) {
        new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Integer>() {
            @Override
            public Integer query(SQLiteDatabase db) {
                ContentValues values = new ContentValues();
                values.put(MessagesTable.KEY_STATUS, state.ordinal());
                int rows = db.update(MessagesTable.MESSAGES_TABLE, values, MessagesTable.KEY_EVENT_ID + "=?", new String[]{eventId});
                LocalBroadcast.sendBroadcast(MESSAGES_UPDATED);
                return rows;
            }
        }).execute();
    }

    /**
     * The stored message with the event id gets the state and, as its event id, newEventId.
     */
    public void updateMessageState(final String eventId, String targetId, final String newEventId, final MessagingChatMessage.MessageState state) {
        new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Integer>() {
            @Override
            public Integer query(SQLiteDatabase db) {
                ContentValues values = new ContentValues();
                values.put(MessagesTable.KEY_STATUS, state.ordinal());
                values.put(MessagesTable.KEY_EVENT_ID, newEventId);
                // Renames the event id, so later lookups must use newEventId.
                int rows = db.update(MessagesTable.MESSAGES_TABLE, values, MessagesTable.KEY_EVENT_ID + "=?", new String[]{eventId});
                LocalBroadcast.sendBroadcast(MESSAGES_UPDATED);
                return rows;
            }
        }).execute();
    }

    /**
     * The row id of the message with the event id, or -1.
     */
    public DataBaseCommand<Long> getRowIdByEventId(final String eventId) {
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Long>() {
            @Override
            public Long query(SQLiteDatabase db) {
                Cursor cursor = db.query(MessagesTable.MESSAGES_TABLE, new String[]{MessagesTable.KEY_ID}, MessagesTable.KEY_EVENT_ID + "=?",
                        new String[]{eventId}, null, null, null);
                try {
                    return cursor.moveToFirst() ? cursor.getLong(0) : -1L;
                } finally {
                    cursor.close();
                }
            }
        });
    }

    /**
     * The message of the row (its text, time, event id and type), or null.
     */
    public DataBaseCommand<MessagingChatMessage> loadMessageByRowId(final long rowId) {
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<MessagingChatMessage>() {
            @Override
            public MessagingChatMessage query(SQLiteDatabase db) {
                Cursor cursor = db.query(MessagesTable.MESSAGES_TABLE, new String[]{MessagesTable.KEY_ORIGINATOR_ID, MessagesTable.KEY_TEXT,
                        MessagesTable.KEY_TIMESTAMP, MessagesTable.KEY_CONVERSATION_ID, MessagesTable.KEY_EVENT_ID, MessagesTable.KEY_MESSAGE_TYPE,
                        MessagesTable.KEY_STATUS, MessagesTable.KEY_ENCRYPTION_VERSION}, MessagesTable.KEY_ID + "=?",
                        new String[]{String.valueOf(rowId)}, null, null, null);
                try {
                    if (!cursor.moveToFirst()) {
                        return null;
                    }
                    // The text is decrypted with the row's own version, so the message is built as
                    // plain text (NONE). Type and state are mapped by ordinal index, so the enum
                    // orders must stay.
                    return new MessagingChatMessage(cursor.getString(0), DBEncryptionHelper.decrypt(EncryptionVersion.fromInt(cursor.getInt(7)),
                            cursor.getString(1)), cursor.getLong(2), cursor.getString(3), cursor.getString(4),
                            MessagingChatMessage.MessageType.values()[cursor.getInt(5)], MessagingChatMessage.MessageState.values()[cursor.getInt(6)],
                            EncryptionVersion.NONE);
                } finally {
                    cursor.close();
                }
            }
        });
    }

    /**
     * Events the service reports (pushed or queried): new ones are stored, the consumer's own
     * ones already stored only get their sequence.
     */
    public DataBaseCommand<Integer> addMessagesFromServer(final String brandId, final List<ContentEventNotification> events, final boolean updateUI) {
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Integer>() {
            @Override
            public Integer query(SQLiteDatabase db) {
                int added = 0;
                for (ContentEventNotification event : events) {
                    if (event.isFromConsumer()) {
                        // Every event from the consumer records its originator as the brand's
                        // consumer id.
                        mController.amsUsers.setConsumerId(brandId, event.originatorId);
                    }
                    // Events with no id get the conversation and sequence, for example "c1:7". The
                    // same event reported again then builds the same id.
                    String eventId = event.eventId != null ? event.eventId : event.dialogId + ":" + event.sequence;
                    ContentValues values = new ContentValues();
                    values.put(MessagesTable.KEY_EVENT_ID, eventId);
                    values.put(MessagesTable.KEY_SERVER_SEQUENCE, event.sequence);
                    values.put(MessagesTable.KEY_CONVERSATION_ID, event.dialogId);
                    values.put(MessagesTable.KEY_TEXT, DBEncryptionHelper.encrypt(STORED_ENCRYPTION, event.message));
                    values.put(MessagesTable.KEY_CONTENT_TYPE, event.contentType);
                    // From the consumer gives CONSUMER; otherwise structured content gives JSON,
                    // and anything else gives AGENT.
                    values.put(MessagesTable.KEY_MESSAGE_TYPE, (event.isFromConsumer()
                            ? MessagingChatMessage.MessageType.CONSUMER : event.structuredContent
                            ? MessagingChatMessage.MessageType.JSON : MessagingChatMessage.MessageType.AGENT).ordinal());
                    // The consumer's own messages are already SENT. Everything else starts
                    // RECEIVED, that is, unread.
                    values.put(MessagesTable.KEY_STATUS, (event.isFromConsumer()
                            ? MessagingChatMessage.MessageState.SENT : MessagingChatMessage.MessageState.RECEIVED).ordinal());
                    values.put(MessagesTable.KEY_ORIGINATOR_ID, event.originatorId);
                    values.put(MessagesTable.KEY_TIMESTAMP, event.serverTimestamp);
                    values.put(MessagesTable.KEY_ENCRYPTION_VERSION, STORED_ENCRYPTION.getValue());
                    // -1 means the row was not inserted. A consumer message already stored from
                    // this device only gets its sequence and conversation. An agent duplicate is
                    // left unchanged and is not counted.
                    if (db.insertWithOnConflict(MessagesTable.MESSAGES_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                        added++;
                    } else if (event.isFromConsumer()) {
                        ContentValues ack = new ContentValues();
                        ack.put(MessagesTable.KEY_SERVER_SEQUENCE, event.sequence);
                        ack.put(MessagesTable.KEY_CONVERSATION_ID, event.dialogId);
                        db.update(MessagesTable.MESSAGES_TABLE, ack, MessagesTable.KEY_EVENT_ID + "=?", new String[]{eventId});
                    }
                }
                if (updateUI) {
                    LocalBroadcast.sendBroadcast(MESSAGES_UPDATED);
                }
                return added;
            }
        });
    }

    /**
     * Tells the service the agent's messages not yet read are read (accept status READ), then
     * marks them READ.
     */
    public void sendReadAckOnMessages(final String brandId, final String targetId, final String originatorId) {
        new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Void>() {
            @Override
            public Void query(SQLiteDatabase db) {
                // IFNULL makes rows with no originator compare as empty text; with a null
                // originatorId, those rows are then left out. Resolved system rows are never
                // acknowledged.
                Cursor cursor = db.rawQuery("SELECT " + MessagesTable.KEY_CONVERSATION_ID + ", " + MessagesTable.KEY_SERVER_SEQUENCE
                        + " FROM " + MessagesTable.MESSAGES_TABLE + " WHERE " + MessagesTable.KEY_STATUS + "=? AND "
                        + "IFNULL(" + MessagesTable.KEY_ORIGINATOR_ID + ", '')<>? AND " + MessagesTable.KEY_MESSAGE_TYPE + "<>? AND "
                        + MessagesTable.KEY_CONVERSATION_ID + " IN (SELECT "
                        + ConversationsTable.KEY_CONVERSATION_ID + " FROM " + ConversationsTable.CONVERSATION_TABLE + " WHERE "
                        + ConversationsTable.KEY_TARGET_ID + "=?)",
                        new String[]{String.valueOf(MessagingChatMessage.MessageState.RECEIVED.ordinal()), originatorId == null ? "" : originatorId,
                                String.valueOf(MessagingChatMessage.MessageType.SYSTEM_RESOLVED.ordinal()), targetId});
                List<String> conversations = new ArrayList<>();
                List<List<Integer>> sequences = new ArrayList<>();
                try {
                    while (cursor.moveToNext()) {
                        // Conversations are grouped in the order they first appear, so each gets
                        // one list of sequences.
                        int index = conversations.indexOf(cursor.getString(0));
                        if (index < 0) {
                            conversations.add(cursor.getString(0));
                            sequences.add(new ArrayList<Integer>());
                            index = conversations.size() - 1;
                        }
                        sequences.get(index).add(cursor.getInt(1));
                    }
                } finally {
                    cursor.close();
                }
                for (int i = 0; i < conversations.size(); i++) {
                    int[] list = new int[sequences.get(i).size()];
                    for (int j = 0; j < list.length; j++) {
                        list[j] = sequences.get(i).get(j);
                    }
                    // One READ accept-status event per conversation carries all its sequences, for
                    // example 4, 5 and 7 together.
                    SocketManager.getInstance().send(new Messaging.ConversationActionRequest(mController.mAccountsController.getConnectionUrl(brandId),
                            new PublishEvent(conversations.get(i), PublishEvent.Type.AcceptStatusEvent, "READ", list, null)));
                    // The rows become READ right after the request is handed to SocketManager,
                    // without waiting for the service's reply.
                    ContentValues values = new ContentValues();
                    values.put(MessagesTable.KEY_STATUS, MessagingChatMessage.MessageState.READ.ordinal());
                    db.update(MessagesTable.MESSAGES_TABLE, values, MessagesTable.KEY_CONVERSATION_ID + "=? AND " + MessagesTable.KEY_STATUS + "=?",
                            new String[]{conversations.get(i), String.valueOf(MessagingChatMessage.MessageState.RECEIVED.ordinal())});
                }
                return null;
            }
        }).execute();
    }

    /**
     * The rows of the target's conversations (and its messages still waiting for one), oldest
     * first.
     */
    public DataBaseCommand<List<MessageRow>> loadMessageRows(final String targetId) {
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<List<MessageRow>>() {
            @Override
            public List<MessageRow> query(SQLiteDatabase db) {
                Cursor cursor = db.rawQuery("SELECT " + MessagesTable.KEY_TEXT + ", " + MessagesTable.KEY_TIMESTAMP + ", "
                        + MessagesTable.KEY_MESSAGE_TYPE + ", " + MessagesTable.KEY_STATUS + ", " + MessagesTable.KEY_EVENT_ID + ", "
                        + MessagesTable.KEY_ENCRYPTION_VERSION + " FROM " + MessagesTable.MESSAGES_TABLE + " WHERE "
                        + MessagesTable.KEY_CONVERSATION_ID + "=? OR " + MessagesTable.KEY_CONVERSATION_ID + " IN (SELECT "
                        + ConversationsTable.KEY_CONVERSATION_ID + " FROM " + ConversationsTable.CONVERSATION_TABLE + " WHERE "
                        + ConversationsTable.KEY_TARGET_ID + "=?) ORDER BY " + MessagesTable.KEY_TIMESTAMP + ", " + MessagesTable.KEY_ID,
                        new String[]{getPendingConversationId(targetId), targetId});
                List<MessageRow> rows = new ArrayList<>();
                try {
                    while (cursor.moveToNext()) {
                        String text = DBEncryptionHelper.decrypt(EncryptionVersion.fromInt(cursor.getInt(5)), cursor.getString(0));
                        MessageRow row = new MessageRow(text, cursor.getLong(1), cursor.getInt(2));
                        row.setMessageState(cursor.getInt(3));
                        row.setEventId(cursor.getString(4));
                        rows.add(row);
                    }
                } finally {
                    cursor.close();
                }
                return rows;
            }
        });
    }

    /**
     * The consumer's messages of the conversation still waiting to be sent, oldest first, as event
     * id to text.
     */
    public DataBaseCommand<Map<String, String>> loadPendingMessages(String conversationId) {
        // Only the consumer's own messages in state PENDING are returned.
        return loadMessageTexts(MessagesTable.KEY_CONVERSATION_ID + "=? AND " + MessagesTable.KEY_STATUS + "=? AND " + MessagesTable.KEY_MESSAGE_TYPE + "=?",
                new String[]{conversationId, String.valueOf(MessagingChatMessage.MessageState.PENDING.ordinal()),
                        String.valueOf(MessagingChatMessage.MessageType.CONSUMER.ordinal())});
    }

    /**
     * The message with the event id (none if unknown), as event id to text.
     */
    public DataBaseCommand<Map<String, String>> loadMessage(String eventId) {
        return loadMessageTexts(MessagesTable.KEY_EVENT_ID + "=?", new String[]{eventId});
    }

    private DataBaseCommand<Map<String, String>> loadMessageTexts(final String selection, final String[] selectionArgs) {
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Map<String, String>>() {
            @Override
            public Map<String, String> query(SQLiteDatabase db) {
                Cursor cursor = db.query(MessagesTable.MESSAGES_TABLE, new String[]{MessagesTable.KEY_EVENT_ID, MessagesTable.KEY_TEXT,
                        MessagesTable.KEY_ENCRYPTION_VERSION}, selection, selectionArgs, null, null, MessagesTable.KEY_TIMESTAMP);
                // LinkedHashMap keeps timestamp order. A repeated event id keeps only its last
                // text.
                Map<String, String> messages = new LinkedHashMap<>();
                try {
                    while (cursor.moveToNext()) {
                        messages.put(cursor.getString(0), DBEncryptionHelper.decrypt(EncryptionVersion.fromInt(cursor.getInt(2)), cursor.getString(1)));
                    }
                } finally {
                    cursor.close();
                }
                return messages;
            }
        });
    }

    /**
     * Sets the state of the conversation's messages of one kind.
     */
    public void updateMessagesState(final String conversationId, final MessagingChatMessage.MessageType type, final MessagingChatMessage.MessageState state) {
        new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Integer>() {
            @Override
            public Integer query(SQLiteDatabase db) {
                ContentValues values = new ContentValues();
                values.put(MessagesTable.KEY_STATUS, state.ordinal());
                int rows = db.update(MessagesTable.MESSAGES_TABLE, values, MessagesTable.KEY_CONVERSATION_ID + "=? AND " + MessagesTable.KEY_MESSAGE_TYPE + "=?",
                        new String[]{conversationId, String.valueOf(type.ordinal())});
                LocalBroadcast.sendBroadcast(MESSAGES_UPDATED);
                return rows;
            }
        }).execute();
    }

    /**
     * How many of the conversation's messages were received and not read yet.
     */
    public DataBaseCommand<Integer> getUnreadMessagesCount(final String conversationId) {
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Integer>() {
            @Override
            public Integer query(SQLiteDatabase db) {
                // Only RECEIVED rows count, so READ rows and the consumer's own messages do not.
                return (int) DatabaseUtils.queryNumEntries(db, MessagesTable.MESSAGES_TABLE, MessagesTable.KEY_CONVERSATION_ID + "=? AND "
                        + MessagesTable.KEY_STATUS + "=?", new String[]{conversationId, String.valueOf(MessagingChatMessage.MessageState.RECEIVED.ordinal())});
            }
        });
    }

    /**
     * The originator of the conversation's latest agent message (its agent), or null.
     */
    public DataBaseCommand<String> getLastAgentId(final String conversationId) {
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<String>() {
            @Override
            public String query(SQLiteDatabase db) {
                // The latest by server sequence, not by time. JSON and system rows are not
                // considered.
                Cursor cursor = db.query(MessagesTable.MESSAGES_TABLE, new String[]{MessagesTable.KEY_ORIGINATOR_ID}, MessagesTable.KEY_CONVERSATION_ID
                        + "=? AND " + MessagesTable.KEY_MESSAGE_TYPE + "=?", new String[]{conversationId,
                        String.valueOf(MessagingChatMessage.MessageType.AGENT.ordinal())}, null, null, MessagesTable.KEY_SERVER_SEQUENCE + " DESC", "1");
                try {
                    return cursor.moveToFirst() ? cursor.getString(0) : null;
                } finally {
                    cursor.close();
                }
            }
        });
    }

    /**
     * Tells the conversation screen that the message's file row changed, so it re-reads it.
     */
    public DataBaseCommand<Void> updateFileMessageByRowId(long messageRowId, long fileRowId) {
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Void>() {
            @Override
            public Void query(SQLiteDatabase db) {
                // Writes nothing. The only effect is the broadcast, sent when the command runs.
                LocalBroadcast.sendBroadcast(MESSAGES_UPDATED);
                return null;
            }
        });
    }

    /**
     * The conversation id a message gets while the target has no conversation yet.
     */
    public static String getPendingConversationId(String targetId) {
        // For example, target "t1" gives "pending:t1". createNewConversation moves these rows into
        // the new conversation.
        return "pending:" + targetId;
    }

    public void clear() {
        // Clears the timeout queue only. No stored message changes.
        mMessageTimeoutQueue.clear();
    }
}
