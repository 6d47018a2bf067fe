/*
 * Sends an UnsubscribeExConversations request for the subscription id that AmsConversations holds
 * for the brand, then forgets that id. When no id is stored, it ends the task successfully without
 * sending anything.
 */
package com.evdedex.messaging.commands.tasks;

import com.evdedex.api.request.ReqBody;
import com.evdedex.api.request.UnsubscribeExConversations;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.SocketTaskType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ends the brand's earlier subscription to conversation changes, if it has one, before a new one
 * is made.
 */
public class UnsubscribeExConversationTask extends BaseAmsSocketConnectionTask {

    private final Messaging mController;

    public UnsubscribeExConversationTask(Messaging controller) {
        mController = controller;
    }

    @Override
    public void execute() {
        String subscriptionId = mController.amsConversations.getSubscriptionId(mBrandId);
        if (subscriptionId == null) {
            mCallback.onTaskSuccess();
            return;
        }
        // No response type is given and the response handler is empty, so nothing here acts on the
        // service's answer.
        SocketManager.getInstance().send(new TaskRequest<ReqBody.StringResp>(mController.mAccountsController.getConnectionUrl(mBrandId),
                new UnsubscribeExConversations(subscriptionId), null, SocketTaskType.UNSUBSCRIBE_EX_CONVERSATIONS) {
            @Override
            protected ReqBody.StringResp parseResponse(JSONObject response) throws JSONException {
                return new ReqBody.StringResp(response);
            }

            @Override
            protected void onResponse(ReqBody.StringResp response) {
            }
        });
        // The id is cleared right after sending, without waiting for a reply. A later call
        // therefore finds no id and ends at once.
        mController.amsConversations.setSubscriptionId(mBrandId, null);
    }
}
