/*
 * Reads the pending messages of the open conversation, or of the placeholder id that messages use
 * before a conversation exists. It drops the ones another path is already handling, reads the
 * pending set again, and resends only the messages found in both reads. Then it ends the task.
 * Both reads run through DataBaseCommand with background callbacks, and the second read starts
 * only from inside the first one's callback.
 */
package com.evdedex.messaging.commands.tasks;

import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.utils.MaskedMessage;
import com.evdedex.messaging.MessagingFactory;
import com.evdedex.messaging.commands.ResendMessageCommand;
import com.evdedex.messaging.commands.SendMessageCommand;
import com.evdedex.messaging.controller.ConnectionController;
import com.evdedex.messaging.model.AmsConversations;
import com.evdedex.messaging.model.AmsMessages;
import com.evdedex.messaging.model.Conversation;

import java.util.Iterator;
import java.util.Map;

/**
 * Sends again the consumer's messages that were written while the socket was down (still
 * PENDING, not waiting for a conversation or an ack), in the open conversation or in the one they
 * will open.
 */
public class HandlePendingMessagesTask extends BaseAmsSocketConnectionTask {

    private final AmsMessages mAmsMessages;
    private final AmsConversations mAmsConversations;
    private final ConnectionController mConnectionController;

    public HandlePendingMessagesTask(AmsMessages amsMessages, AmsConversations amsConversations, ConnectionController connectionController) {
        mAmsMessages = amsMessages;
        mAmsConversations = amsConversations;
        mConnectionController = connectionController;
    }

    @Override
    public void execute() {
        // Without a ready socket a resend could not go out, so the task ends successfully and the
        // messages stay pending.
        if (!mConnectionController.isSocketReady(mBrandId)) {
            mCallback.onTaskSuccess();
            return;
        }
        Conversation conversation = mAmsConversations.getConversation(mBrandId);
        // Messages written before any conversation opened are stored under the brand's pending id.
        // createNewConversation later moves them into the new conversation.
        final String conversationId = conversation != null ? conversation.getConversationServerId() : AmsMessages.getPendingConversationId(mBrandId);
        mAmsMessages.loadPendingMessages(conversationId).setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Map<String, String>>() {
            @Override
            public void onResult(final Map<String, String> messages) {
                // A message sent while the session started is waiting for its conversation or its
                // ack; one acked by now is stored SENT before the second read below.
                Iterator<String> eventIds = messages.keySet().iterator();
                while (eventIds.hasNext()) {
                    String eventId = eventIds.next();
                    // Removing through the iterator changes the map given to this callback. That
                    // trimmed map is the set the second callback resends from.
                    if (SendMessageCommand.isWaitingForConversation(mBrandId, eventId) || mAmsMessages.mMessageTimeoutQueue.isWaiting(eventId)) {
                        eventIds.remove();
                    }
                }
                // A fresh read catches messages whose state changed in the meantime. Only ids
                // present in both maps are resent.
                mAmsMessages.loadPendingMessages(conversationId).setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Map<String, String>>() {
                    @Override
                    public void onResult(Map<String, String> stillPending) {
                        for (Map.Entry<String, String> message : messages.entrySet()) {
                            if (stillPending.containsKey(message.getKey())) {
                                // The brand id is passed as both the first and the second id
                                // argument. The map value is passed as both parts of the
                                // MaskedMessage.
                                new ResendMessageCommand(MessagingFactory.getInstance().getController(), message.getKey(), mBrandId, mBrandId,
                                        new MaskedMessage(message.getValue(), message.getValue())).execute();
                            }
                        }
                        mCallback.onTaskSuccess();
                    }
                }).execute();
            }
        }).execute();
    }
}
