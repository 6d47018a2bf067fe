/*
 * Sends a socket request that records a conversation's CSAT rate and yes/no answer with status
 * FILLED, then logs the server's reply code. getData serializes the body under the request id
 * supplied by the base class. getResponseHandler returns a handler that only logs, so no caller is
 * told the outcome.
 */
package com.evdedex.messaging.network.socket.requests;

import com.evdedex.api.request.BaseAMSSocketRequest;
import com.evdedex.api.request.ReqBody;
import com.evdedex.api.request.UpdateConversationField;
import com.evdedex.api.response.types.CsatStatus;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.socket.BaseResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The consumer's satisfaction rating of a conversation (UpdateConversationField's CSAT form).
 */
public class CsatRequest extends BaseAMSSocketRequest<ReqBody.StringResp, CsatRequest> {

    private static final String TAG = CsatRequest.class.getSimpleName();

    private final String mConversationId;
    private final int mRate;
    private final int mYesNoValue;

    public CsatRequest(String socketUrl, String conversationId, int rate, int yesNoValue) {
        super(socketUrl);
        mConversationId = conversationId;
        mRate = rate;
        mYesNoValue = yesNoValue;
    }

    @Override
    protected String getData() {
        // The rate and yes/no value pass through unchecked; CONVERSATION_CSAT_RATE names the
        // conversation field being updated.
        return new UpdateConversationField(mConversationId, UpdateConversationField.CONVERSATION_CSAT_RATE, mRate, mYesNoValue,
                CsatStatus.FILLED).toJsonString(getRequestId());
    }

    @Override
    protected String getRequestName() {
        // The simple class name serves as both the log tag and the request name.
        return TAG;
    }

    @Override
    protected BaseResponseHandler<ReqBody.StringResp, CsatRequest> getResponseHandler() {
        return new BaseResponseHandler<ReqBody.StringResp, CsatRequest>() {
            @Override
            protected ReqBody.StringResp parse(JSONObject response) throws JSONException {
                return new ReqBody.StringResp(response);
            }

            @Override
            protected boolean handle(ReqBody.StringResp data) {
                // Every reply code, whether success or not, is only logged; the handler returns
                // true in each case.
                LPMobileLog.d(TAG, "CSAT of " + mConversationId + " answered " + data.code);
                return true;
            }

            @Override
            public String getAPIResponseType() {
                return ReqBody.StringResp.REQ_BODY_RESPONSE_TYPE;
            }
        };
    }
}
