package com.evdedex.api.request.message;

/**
 * The kinds of message a content event can carry.
 */
public enum PublishMessageType {
    /**
     * FORM_SUBMISSION is what FormSubmissionPublishMessage reports from getType.
     */
    TEXT, FILE, JSON, FORM_SUBMISSION
}
