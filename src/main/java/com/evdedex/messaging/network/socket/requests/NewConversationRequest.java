/*
 * Asks for a new conversation for the brand, with the app id, normal time-to-respond type and the
 * campaign info, then handles the reply. On success the conversation is first created in the local
 * store under the target id and brand. It is then subscribed to from sequence 0, and only then
 * does the callback get its id. A string-body reply, or the socket giving up, goes to the
 * callback's onError instead. The callback is optional and is set by chaining setResponseCallBack;
 * without it, outcomes are only logged.
 */
package com.evdedex.messaging.network.socket.requests;

import com.evdedex.api.request.BaseAMSSocketRequest;
import com.evdedex.api.request.ConsumerRequestConversation;
import com.evdedex.api.request.ReqBody;
import com.evdedex.api.request.RequestConversation;
import com.evdedex.api.response.types.TTRType;
import com.evdedex.infra.CampaignInfo;
import com.evdedex.infra.ICallback;
import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.socket.BaseResponseHandler;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.model.Conversation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the service for a new conversation (with the engagement's campaign, when known); the
 * conversation it opens is stored and subscribed to, then the callback gets its id; a refusal
 * reaches the callback's onError.
 */
public class NewConversationRequest extends BaseAMSSocketRequest<RequestConversation.Response, NewConversationRequest> {

    private static final String TAG = NewConversationRequest.class.getSimpleName();

    private final Messaging mController;
    private final String mTargetId;
    private final String mBrandId;
    private final CampaignInfo mCampaignInfo;
    /**
     * Not final: null until setResponseCallBack is called, and every use checks for null first.
     */
    private ICallback<String, Exception> mCallback;

    public NewConversationRequest(Messaging controller, String targetId, String brandId, CampaignInfo campaignInfo) {
        super(controller.mAccountsController.getConnectionUrl(brandId));
        mController = controller;
        mTargetId = targetId;
        mBrandId = brandId;
        mCampaignInfo = campaignInfo;
    }

    /**
     * Returns this so the call can be chained onto construction; a second call replaces the
     * earlier callback.
     */
    public NewConversationRequest setResponseCallBack(ICallback<String, Exception> callback) {
        mCallback = callback;
        return this;
    }

    @Override
    protected String getData() {
        return new ConsumerRequestConversation(mController.getAppId(), TTRType.NORMAL, mBrandId, null, mCampaignInfo)
                .toJsonString(getRequestId());
    }

    @Override
    protected String getRequestName() {
        return TAG;
    }

    @Override
    protected BaseResponseHandler<RequestConversation.Response, NewConversationRequest> getResponseHandler() {
        return new BaseResponseHandler<RequestConversation.Response, NewConversationRequest>() {
            @Override
            protected RequestConversation.Response parse(JSONObject response) throws JSONException {
                return new RequestConversation.Response(response);
            }

            @Override
            protected boolean handle(RequestConversation.Response data) {
                // The new conversation's server id comes from the reply body.
                final String conversationId = data.getBody().conversationId;
                LPMobileLog.d(TAG, "new conversation " + conversationId);
                // Storing comes first; the subscription and the callback run only in the store
                // command's post-query step, once the conversation exists locally.
                mController.amsConversations.createNewConversation(mTargetId, mBrandId, conversationId)
                        .setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Conversation>() {
                            @Override
                            public void onResult(Conversation conversation) {
                                // Subscribes from sequence 0, so events are asked for from the
                                // start of the new conversation.
                                mController.getMessagingEventSubscriptionManager().addSubscription(mController, mBrandId, conversationId, 0, true);
                                if (mCallback != null) {
                                    mCallback.onSuccess(conversationId);
                                }
                            }
                        }).execute();
                return true;
            }

            @Override
            protected void giveUp() {
                // When the socket closes before a reply, the callback receives an exception
                // instead of an id.
                if (mCallback != null) {
                    mCallback.onError(new Exception("socket closed before the new conversation"));
                }
            }

            @Override
            public String getAPIResponseType() {
                return RequestConversation.Response.REQUEST_CONVERSATION_RESPONSE_TYPE;
            }

            @Override
            protected BaseResponseHandler getSupportedResponseHandler(String apiResponseType) {
                // Only the string-body type gets the refusal handler; every other type goes to the
                // base lookup.
                if (!ReqBody.StringResp.REQ_BODY_RESPONSE_TYPE.equals(apiResponseType)) {
                    return super.getSupportedResponseHandler(apiResponseType);
                }
                return new BaseResponseHandler<ReqBody.StringResp, NewConversationRequest>() {
                    @Override
                    protected ReqBody.StringResp parse(JSONObject response) throws JSONException {
                        return new ReqBody.StringResp(response);
                    }

                    @Override
                    protected boolean handle(ReqBody.StringResp response) {
                        // The refusal's body text becomes both the warning log line and the
                        // exception message passed to onError.
                        LPMobileLog.w(TAG, "no new conversation: " + response.getBody());
                        if (mCallback != null) {
                            mCallback.onError(new Exception(response.getBody()));
                        }
                        return true;
                    }

                    @Override
                    public String getAPIResponseType() {
                        return ReqBody.StringResp.REQ_BODY_RESPONSE_TYPE;
                    }
                };
            }
        };
    }
}
