/*
 * Ends the task at once when the brand has no open conversation or when the stored messages name
 * no agent. Otherwise it reads the last agent's id from the database and sends a user request for
 * that agent over the socket.
 */
package com.evdedex.messaging.commands.tasks;

import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.SocketTaskType;
import com.evdedex.messaging.model.Conversation;
import com.evdedex.messaging.model.MessagingUserProfile;

/**
 * Fetches and stores the profile of the agent who last wrote in the open conversation, if any.
 */
public class GetAgentUserTask extends BaseAmsSocketConnectionTask {

    private final Messaging mController;

    public GetAgentUserTask(Messaging controller) {
        mController = controller;
    }

    @Override
    public void execute() {
        Conversation conversation = mController.amsConversations.getConversation(mBrandId);
        // The conversation is looked up by brand id, used here as the target id. With no open
        // conversation there is no agent to fetch.
        if (conversation == null) {
            mCallback.onTaskSuccess();
            return;
        }
        mController.amsMessages.getLastAgentId(conversation.getConversationServerId()).setPostQueryOnBackground(new DataBaseCommand.QueryCallback<String>() {
            @Override
            public void onResult(String agentId) {
                // This runs on the database's background thread. When an agent id is found, this
                // branch does not call mCallback itself.
                if (agentId == null) {
                    mCallback.onTaskSuccess();
                } else {
                    SocketManager.getInstance().send(new GetUserRequest(mController, mBrandId, agentId, MessagingUserProfile.UserType.AGENT,
                            SocketTaskType.GET_AGENT_USER));
                }
            }
        }).execute();
    }
}
