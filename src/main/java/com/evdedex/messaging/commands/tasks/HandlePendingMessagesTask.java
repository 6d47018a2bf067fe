package com.evdedex.messaging.commands.tasks;

import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.utils.MaskedMessage;
import com.evdedex.messaging.MessagingFactory;
import com.evdedex.messaging.commands.ResendMessageCommand;
import com.evdedex.messaging.controller.ConnectionController;
import com.evdedex.messaging.model.AmsConversations;
import com.evdedex.messaging.model.AmsMessages;
import com.evdedex.messaging.model.Conversation;

import java.util.Map;

/**
 * Sends again the consumer's messages that were written while the socket was down (still
 * PENDING), in the open conversation or in the one they will open.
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
        if (!mConnectionController.isSocketReady(mBrandId)) {
            mCallback.onTaskSuccess();
            return;
        }
        Conversation conversation = mAmsConversations.getConversation(mBrandId);
        String conversationId = conversation != null ? conversation.getConversationServerId() : AmsMessages.getPendingConversationId(mBrandId);
        mAmsMessages.loadPendingMessages(conversationId).setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Map<String, String>>() {
            @Override
            public void onResult(Map<String, String> messages) {
                for (Map.Entry<String, String> message : messages.entrySet()) {
                    new ResendMessageCommand(MessagingFactory.getInstance().getController(), message.getKey(), mBrandId, mBrandId,
                            new MaskedMessage(message.getValue(), message.getValue())).execute();
                }
                mCallback.onTaskSuccess();
            }
        }).execute();
    }
}
