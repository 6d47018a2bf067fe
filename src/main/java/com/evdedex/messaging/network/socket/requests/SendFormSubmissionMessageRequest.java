/*
 * Publishes a secure form submission as a content event built from an invitation id and a
 * submission id. It reuses the parent constructor, then fills its own copies of the fields that
 * getData reads. The overridden setters write both this class's fields and the parent's.
 */
package com.evdedex.messaging.network.socket.requests;

import com.evdedex.api.request.PublishEvent;
import com.evdedex.api.request.message.FormSubmissionPublishMessage;
import com.evdedex.api.request.message.PublishMessage;
import com.evdedex.api.response.model.ContentType;
import com.evdedex.messaging.Messaging;

/**
 * Form submission message request
 */
public class SendFormSubmissionMessageRequest extends SendMessageRequest {

    private static final String TAG = SendFormSubmissionMessageRequest.class.getSimpleName();

    /**
     * These fields shadow the parent's private ones. getData below reads only this class's copies,
     * so the setters below keep both in step.
     */
    private PublishEvent.Type mType = PublishEvent.Type.ContentEvent;
    /**
     * The default content type marks the event as a secure forms submission, unlike the parent's
     * plain text default.
     */
    private ContentType mContentType = ContentType.forms_secure_submission;

    private Messaging mController;

    private String mConversationId;
    private final String mTargetId;
    private final String mBrandId;
    private final String mEventId;

    private String mInvitationId;
    private String mSubmissionId;

    /**
     * getData reads this field; the parent's setMessageContent is overridden to keep it.
     */
    protected PublishMessage mMessage;

    public SendFormSubmissionMessageRequest(Messaging controller, String eventId, String targetId, String brandId,
                                            String conversationId, String messageContent, String secureFormsInvitationId, String secureFormsSubmittedId) {
        super(controller,eventId,targetId,brandId,conversationId);

        this.mController = controller;
        this.mConversationId = conversationId;
        this.mTargetId = targetId;
        this.mBrandId = brandId;
        this.mEventId = eventId;
        this.mInvitationId = secureFormsInvitationId;
        this.mSubmissionId = secureFormsSubmittedId;

        // The message body is built only from the two form ids; the messageContent argument is not
        // read.
        mMessage = new FormSubmissionPublishMessage(mInvitationId,mSubmissionId);
    }

    @Override
    public void setMessageContent(String messageContent) {
        // The payload is rebuilt from the stored form ids, so the text passed in has no effect on
        // what is sent.
        mMessage = new FormSubmissionPublishMessage(mInvitationId,mSubmissionId);
    }

    @Override
    public SendMessageRequest setConversationId(String conversationId) {
        this.mConversationId = conversationId;
        // Passing the value on to the parent keeps the parent's copy equal to the one getData
        // reads.
        return super.setConversationId(conversationId);
    }

    @Override
    public SendMessageRequest setContentType(ContentType contentType) {
        this.mContentType = contentType;
        return super.setContentType(contentType);
    }

    @Override
    protected String getData() {
        // mType is never reassigned in this class, so every submission is published as a
        // ContentEvent.
        return new PublishEvent(mConversationId, mMessage, mType, mContentType, mEventId).toJsonString(getRequestId());
    }

    @Override
    protected String getRequestName() {
        return TAG;
    }
}
