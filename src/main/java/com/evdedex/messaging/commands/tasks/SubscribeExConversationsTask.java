/*
 * Sends one SubscribeExConversations request for the brand's consumer over the chat socket. On the
 * response it stores the returned subscription id in AmsConversations, where
 * UnsubscribeExConversationTask later reads it, and then ends the task.
 */
package com.evdedex.messaging.commands.tasks;

import com.evdedex.api.request.SubscribeExConversations;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.SocketTaskType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscribes to the changes (state, close) of the consumer's open conversations and keeps the
 * subscription's id.
 */
public class SubscribeExConversationsTask extends BaseAmsSocketConnectionTask {

    private final Messaging mController;

    public SubscribeExConversationsTask(Messaging controller) {
        mController = controller;
    }

    @Override
    public void execute() {
        // Uses the consumer id stored for the brand and asks only for conversations in the OPEN
        // state. The other filter arguments are passed as they stand.
        SubscribeExConversations request = new SubscribeExConversations(mController.amsUsers.getConsumerId(mBrandId), -1, -1, new String[0],
                mBrandId, 0, new String[]{"OPEN"});
        SocketManager.getInstance().send(new TaskRequest<SubscribeExConversations.Response>(mController.mAccountsController.getConnectionUrl(mBrandId),
                request, SubscribeExConversations.Response.SUBSCRIBE_EX_CONVERSATIONS_RESPONSE_TYPE, SocketTaskType.SUBSCRIBE_EX_CONVERSATIONS) {
            @Override
            protected SubscribeExConversations.Response parseResponse(JSONObject response) throws JSONException {
                return new SubscribeExConversations.Response(response);
            }

            @Override
            protected void onResponse(SubscribeExConversations.Response response) {
                // The body is cast to the response's own Body type to reach subscriptionId. The id
                // is kept per brand and replaces any earlier one.
                mController.amsConversations.setSubscriptionId(mBrandId, ((SubscribeExConversations.Response.Body) response.getBody()).subscriptionId);
                mCallback.onTaskSuccess();
            }
        });
    }
}
