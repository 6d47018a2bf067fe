/*
 * Reads one content event from its JSON. It first checks that event is a ContentEvent with a
 * message, otherwise it throws BadMessageException. Sequence and dialogId are required and throw
 * JSONException when missing; the other fields fall back to defaults.
 */
package com.evdedex.api.response.events;

import com.evdedex.api.exception.BadMessageException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One content event of a conversation as the service sends it (in a query reply or a push).
 */
public class ContentEventNotification {

    private static final String CONTENT_EVENT = "ContentEvent";
    public static final String ROLE_CONSUMER = "CONSUMER";

    public int sequence;
    public String originatorId;
    public String originatorRole;
    public long serverTimestamp;
    public String dialogId;
    public String eventId;
    public String contentType;
    public String message;
    /** The message is structured content (a JSON object, kept here as its text). */
    public boolean structuredContent;

    public ContentEventNotification(JSONObject json) throws JSONException, BadMessageException {
        JSONObject event = json.optJSONObject("event");
        // A missing event object, a different event type or a missing message key all reject the
        // JSON before any field is set.
        if (event == null || !CONTENT_EVENT.equals(event.optString("type")) || !event.has("message")) {
            throw new BadMessageException("not a content event: " + json);
        }
        sequence = json.getInt("sequence");
        originatorId = json.optString("originatorId");
        JSONObject metadata = json.optJSONObject("originatorMetadata");
        originatorRole = metadata != null ? metadata.optString("role") : null;
        // An event without a server timestamp is stamped with the device's current time.
        serverTimestamp = json.optLong("serverTimestamp", System.currentTimeMillis());
        dialogId = json.getString("dialogId");
        eventId = json.optString("eventId", null);
        // A missing content type is taken as plain text.
        contentType = event.optString("contentType", "text/plain");
        message = event.getString("message");
        // The message is kept as text either way; this flag records whether it was a JSON object
        // rather than a string.
        structuredContent = event.opt("message") instanceof JSONObject;
    }

    /**
     * False when the event carried no originator metadata, since the role is then null.
     */
    public boolean isFromConsumer() {
        return ROLE_CONSUMER.equals(originatorRole);
    }
}
