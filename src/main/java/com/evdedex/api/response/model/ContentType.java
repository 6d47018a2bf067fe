package com.evdedex.api.response.model;

/**
 * Content types of chat events, with the text the service uses for each.
 */
public enum ContentType {
    /**
     * getText gives the service's string; the constant names are never sent.
     */
    text_plain("text/plain"),
    hosted_file("hosted/file"),
    forms_secure_submission("forms/secure-submission");

    private final String mText;

    ContentType(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
