/*
 * Builds the content of a secure-form submission event. getMessage returns a JSON object holding
 * the invitation and submission ids, getType reports FORM_SUBMISSION, and the caption text is
 * empty.
 */
package com.evdedex.api.request.message;

import com.evdedex.infra.log.LPMobileLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A secure form's submission: the invitation it answers and the id of the stored submission.
 */
public class FormSubmissionPublishMessage extends BasePublishMessage {

    private static final String TAG = "FormSubmissionPublishMessage";

    private static final String INVITATION_ID = "invitationId";
    private static final String SUBMISSION_ID = "submissionId";

    private final String invitationId;
    private final String submissionId;

    public FormSubmissionPublishMessage(String invitationId, String submissionId) {
        this.invitationId = invitationId;
        this.submissionId = submissionId;
    }

    /**
     * A new object is built on each call. If a put fails, the error is only logged and the object
     * is returned with whatever keys it already holds.
     */
    @Override
    public JSONObject getMessage() {
        JSONObject message = new JSONObject();
        try {
            message.put(INVITATION_ID, invitationId);
            message.put(SUBMISSION_ID, submissionId);
        } catch (JSONException e) {
            LPMobileLog.d(TAG, "Can't create form submission message");
        }
        return message;
    }

    @Override
    public PublishMessageType getType() {
        return PublishMessageType.FORM_SUBMISSION;
    }

    /**
     * A submission has no caption, so its shown text is empty.
     */
    @Override
    public String getMessageText() {
        return "";
    }
}
