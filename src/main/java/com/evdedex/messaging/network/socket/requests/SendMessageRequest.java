/*
 * Publishes one chat message as a content event over the socket, keyed by a caller-supplied event
 * id. The response handler takes the server-assigned sequence and records the acknowledgement
 * against the local message. It also advances the conversation's last server sequence and removes
 * the request from the message timeout queue. If the socket closes first, the timeout entry is
 * removed and the message is left as it was.
 */
package com.evdedex.messaging.network.socket.requests;

import com.evdedex.api.request.BaseAMSSocketRequest;
import com.evdedex.api.request.PublishEvent;
import com.evdedex.api.request.message.PublishMessage;
import com.evdedex.api.request.message.TextPublishMessage;
import com.evdedex.api.response.model.ContentType;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.socket.BaseResponseHandler;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.model.ConversationUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageRequest extends BaseAMSSocketRequest<PublishEvent.Response, SendMessageRequest> {

    private static final String TAG = SendMessageRequest.class.getSimpleName();

    private PublishEvent.Type mType = PublishEvent.Type.ContentEvent;
    private ContentType mContentType = ContentType.text_plain;

    private Messaging mController;

    private String mConversationId;
    private final String mTargetId;
    private final String mBrandId;
    private final String mEventId;

    /**
     * Stays null after the first constructor until setMessageContent or a subclass assigns it;
     * getData passes it to PublishEvent as it is.
     */
    protected PublishMessage mMessage;

    /**
     * The connection URL is resolved for the brand once, at construction.
     */
    public SendMessageRequest(Messaging controller, String eventId, String targetId, String brandId, String conversationId) {
        super(controller.mAccountsController.getConnectionUrl(brandId));

        this.mController = controller;
        this.mConversationId = conversationId;
        this.mTargetId = targetId;
        this.mBrandId = brandId;
        this.mEventId = eventId;
    }

    /**
     * Both content constructors wrap the text in a TextPublishMessage; the second one also
     * replaces the text_plain default content type.
     */
    public SendMessageRequest(Messaging controller, String eventId, String targetId, String brandId, String conversationId, String messageContent) {
        super(controller.mAccountsController.getConnectionUrl(brandId));

        this.mController = controller;
        this.mConversationId = conversationId;
        mMessage = new TextPublishMessage(messageContent);
        this.mTargetId = targetId;
        this.mBrandId = brandId;
        this.mEventId = eventId;
    }

    public SendMessageRequest(Messaging controller, String eventId, String targetId, String brandId, String conversationId, String messageContent, ContentType contentType) {
        super(controller.mAccountsController.getConnectionUrl(brandId));

        this.mController = controller;
        this.mConversationId = conversationId;
        mMessage = new TextPublishMessage(messageContent);
        this.mTargetId = targetId;
        this.mBrandId = brandId;
        this.mEventId = eventId;
        mContentType = contentType;
    }

    /**
     * Replaces any message set earlier, including one a subclass created.
     */
    public void setMessageContent(String messageContent) {
        mMessage = new TextPublishMessage(messageContent);
    }

    public SendMessageRequest setConversationId(String conversationId) {
        this.mConversationId = conversationId;
        return this;
    }

    public SendMessageRequest setContentType(ContentType contentType) {
        this.mContentType = contentType;
        return this;
    }

    public String getEventId() {
        return mEventId;
    }

    @Override
    protected String getData() {
        // The conversation id and content type are read when the data is built, so setters called
        // after this point do not change the sent payload.
        return new PublishEvent(mConversationId, mMessage, mType, mContentType, mEventId).toJsonString(getRequestId());
    }

    @Override
    protected String getRequestName() {
        return TAG;
    }

    @Override
    protected BaseResponseHandler<PublishEvent.Response, SendMessageRequest> getResponseHandler() {
        return new BaseResponseHandler<PublishEvent.Response, SendMessageRequest>() {
            @Override
            protected PublishEvent.Response parse(JSONObject response) throws JSONException {
                return new PublishEvent.Response(response);
            }

            @Override
            protected boolean handle(PublishEvent.Response data) {
                // The sequence number is assigned by the server and drives both the message and
                // the conversation update below.
                final int sequence = data.getBody().sequence;

                // The message is updated first, then the conversation's sequence, then the timeout
                // entry is dropped; finally the time-to-respond view is shown.
                LPMobileLog.i(TAG, "Got send message response eventId = " + mEventId + ", with sequence = " + sequence);
                // Update received message
                mController.amsMessages.updateOnMessageAck(mTargetId, mConversationId, mEventId, sequence);
                // Update conversation's local sequence
                mController.amsConversations.updateLastServerSequenceByConvId(mConversationId, sequence);
                // Remove from ack queue
                mController.amsMessages.mMessageTimeoutQueue.remove((int) getRequestId());
                // Show the time to respond View
                ConversationUtils.showTTR(mController, mTargetId);

                // Every publish response is reported as handled; the handler has no error branch.
                return true;
            }

            // On give-up only the timeout queue entry is removed, keyed by the request id narrowed
            // to int; the local message keeps its current state.
            @Override
            protected void giveUp() {
                super.giveUp();
                LPMobileLog.i(TAG, getRequestId() + ": Request lost (socket closed) for send message request.");
                // Remove from ack queue
                mController.amsMessages.mMessageTimeoutQueue.remove((int) getRequestId());
            }

            @Override
            public String getAPIResponseType() {
                return PublishEvent.Response.PUBLISH_EVENT_RESPONSE_TYPE;
            }
        };
    }
}
