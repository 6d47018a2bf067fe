/*
 * Builds a SubscribeMessagingEvents message for a conversation and a starting sequence, sends it
 * on the given socket URL, and handles the reply. A generic subscribe response is only logged. A
 * string-body reply, or the socket giving up, calls the subscription manager's companion onError
 * with the conversation id. Failures are therefore keyed by conversation id alone.
 */
package com.evdedex.messaging.network.socket.requests;

import com.evdedex.api.request.BaseAMSSocketRequest;
import com.evdedex.api.request.ReqBody;
import com.evdedex.api.request.SubscribeMessagingEvents;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.socket.BaseResponseHandler;
import com.evdedex.messaging.commands.tasks.MessagingEventSubscriptionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscribes to a conversation's events from a sequence on; they arrive as
 * ms.MessagingEventNotification pushes. A refusal or the socket closing first is told as the
 * subscription's error.
 */
public class SubscribeMessagingEventsRequest extends BaseAMSSocketRequest<SubscribeMessagingEvents.Response, SubscribeMessagingEventsRequest> {

    private static final String TAG = SubscribeMessagingEventsRequest.class.getSimpleName();

    private final String mConversationId;
    /**
     * The sequence from which events are asked for; it is passed unchanged into the message.
     */
    private final int mFromSeq;

    public SubscribeMessagingEventsRequest(String socketUrl, String conversationId, int fromSeq) {
        super(socketUrl);
        mConversationId = conversationId;
        mFromSeq = fromSeq;
    }

    @Override
    protected String getData() {
        return new SubscribeMessagingEvents(mConversationId, mFromSeq).toJsonString(getRequestId());
    }

    @Override
    protected String getRequestName() {
        return TAG;
    }

    @Override
    protected BaseResponseHandler<SubscribeMessagingEvents.Response, SubscribeMessagingEventsRequest> getResponseHandler() {
        return new BaseResponseHandler<SubscribeMessagingEvents.Response, SubscribeMessagingEventsRequest>() {
            @Override
            protected SubscribeMessagingEvents.Response parse(JSONObject response) throws JSONException {
                return new SubscribeMessagingEvents.Response(response);
            }

            @Override
            protected boolean handle(SubscribeMessagingEvents.Response data) {
                // Success only logs; the code is not checked, so any reply of this type is logged
                // as subscribed.
                LPMobileLog.d(TAG, "subscribed to " + mConversationId + " (code " + data.code + ")");
                return true;
            }

            @Override
            public String getAPIResponseType() {
                // The reply type is matched by this literal string, not by a constant on the
                // response class.
                return "GenericSubscribeResponse";
            }

            @Override
            protected BaseResponseHandler getSupportedResponseHandler(String apiResponseType) {
                // Only the string-body type is treated as a refusal; every other type goes to the
                // base lookup.
                if (!ReqBody.StringResp.REQ_BODY_RESPONSE_TYPE.equals(apiResponseType)) {
                    return super.getSupportedResponseHandler(apiResponseType);
                }
                return new BaseResponseHandler<ReqBody.StringResp, SubscribeMessagingEventsRequest>() {
                    @Override
                    protected ReqBody.StringResp parse(JSONObject response) throws JSONException {
                        return new ReqBody.StringResp(response);
                    }

                    @Override
                    protected boolean handle(ReqBody.StringResp response) {
                        LPMobileLog.w(TAG, "not subscribed to " + mConversationId + ": " + response.getBody());
                        // The manager is reached through its companion with the conversation id,
                        // so it needs no reference to this request.
                        MessagingEventSubscriptionManager.Companion.onError(mConversationId);
                        return true;
                    }

                    @Override
                    public String getAPIResponseType() {
                        return ReqBody.StringResp.REQ_BODY_RESPONSE_TYPE;
                    }
                };
            }

            @Override
            protected void giveUp() {
                super.giveUp();
                // Called after the base giveUp; a closed socket takes the same error path as a
                // refusal, so the manager sees both the same way.
                MessagingEventSubscriptionManager.Companion.onError(mConversationId);
            }
        };
    }
}
