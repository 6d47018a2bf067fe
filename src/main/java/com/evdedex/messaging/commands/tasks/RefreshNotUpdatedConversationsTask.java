package com.evdedex.messaging.commands.tasks;

import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.SocketTaskType;
import com.evdedex.messaging.commands.QueryMessagesUMSCommand;
import com.evdedex.messaging.model.Conversation;
import com.evdedex.messaging.network.socket.requests.QueryMessagesRequest;

/**
 * Brings the open conversation up to date: the events it missed (QueryMessages), then a
 * subscription to its new ones (QueryMessagesUMSCommand), which ends the task when the service
 * has sent those that came in between.
 */
public class RefreshNotUpdatedConversationsTask extends BaseAmsSocketConnectionTask {

    private final Messaging mController;

    public RefreshNotUpdatedConversationsTask(Messaging controller) {
        mController = controller;
    }

    @Override
    public void execute() {
        final Conversation conversation = mController.amsConversations.getConversation(mBrandId);
        if (conversation == null || mController.getMessagingEventSubscriptionManager().isSubscribed(conversation.getConversationServerId())) {
            mCallback.onTaskSuccess(); // none open, or opened on this socket: its events already come
            return;
        }
        // Starts from the last stored sequence: for a last sequence of 41, QueryMessages is given
        // 41 and the subscription below 42.
        QueryMessagesRequest request = new QueryMessagesRequest(mController, mBrandId, mBrandId, conversation.getConversationServerId(),
                conversation.getLastServerSequence());
        request.setResponseCallBack(new BaseAmsSocketConnectionCallback() {
            @Override
            public void onTaskSuccess() {
                // Started only after the missed events arrived, so the subscription picks up after
                // them.
                QueryMessagesUMSCommand command = new QueryMessagesUMSCommand(mController, mBrandId, conversation.getConversationServerId(), mBrandId,
                        conversation.getLastServerSequence() + 1, true);
                // The command now holds the task's callback and ends the task.
                command.setResponseCallBack(mCallback);
                command.execute();
            }

            @Override
            public void onTaskError(SocketTaskType type, Throwable error) {
                // A failed query fails the task without subscribing.
                mCallback.onTaskError(type, error);
            }
        });
        SocketManager.getInstance().send(request);
    }
}
