/*
 * Asks the server to close a conversation by sending an update that sets its state field to CLOSE.
 * The response handler only logs the string reply. No callback is invoked and no local data is
 * changed, whatever code comes back.
 */
package com.evdedex.messaging.network.socket.requests;

import com.evdedex.api.request.BaseAMSSocketRequest;
import com.evdedex.api.request.ReqBody;
import com.evdedex.api.request.UpdateConversationField;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.socket.BaseResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ResolveConversationRequest extends BaseAMSSocketRequest<ReqBody.StringResp, ResolveConversationRequest> {
    private static final String TAG = ResolveConversationRequest.class.getSimpleName();
    private String conversationId;

    public ResolveConversationRequest(String connectionUrl, String conversationId) {
        super(connectionUrl);
        this.conversationId = conversationId;
    }

    @Override
    protected String getData() {
        // The conversation id given at construction is the only variable input; the field and the
        // target state are fixed.
        return new UpdateConversationField(conversationId, UpdateConversationField.CONVERSATION_STATE_FIELD, UpdateConversationField.ConversationState.CLOSE).toJsonString(getRequestId());
    }

    @Override
    protected String getRequestName() {
        return TAG;
    }

    @Override
    protected BaseResponseHandler getResponseHandler() {
        return new BaseResponseHandler<ReqBody.StringResp,ResolveConversationRequest>() {
            @Override
            protected ReqBody.StringResp parse(JSONObject response) throws JSONException {
                return new ReqBody.StringResp(response);
            }

            @Override
            protected boolean handle(ReqBody.StringResp data) {

                LPMobileLog.d(TAG,"Got resolve response: " + data);
                // Any reply, success or error code, is logged and reported as handled.
                return true;
            }

            @Override
            public String getAPIResponseType() {
                return ReqBody.StringResp.REQ_BODY_RESPONSE_TYPE;
            }
        };
    }
}
