package com.evdedex.api.request.message;

/**
 * A message kind with its type and the text it shows (for the structured kinds, their caption).
 */
public abstract class BasePublishMessage extends PublishMessage {

    public abstract PublishMessageType getType();

    public abstract String getMessageText();

    /**
     * The text without control characters (line breaks and tabs become spaces); null gives "".
     */
    protected String getMessageTextWithoutSpecialChars(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder clean = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // isISOControl covers U+0000 to U+001F and U+007F to U+009F. Each one is swapped for a
            // space, so the length is kept; e.g. "a\tb\nc" becomes "a b c".
            clean.append(Character.isISOControl(c) ? ' ' : c);
        }
        return clean.toString();
    }
}
