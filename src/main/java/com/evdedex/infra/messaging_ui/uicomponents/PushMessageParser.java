/*
 * Builds a PushMessage from push data received as either a string map or a Bundle. Both public
 * entry points go through parsePushMessage, and any exception is logged and turned into a null
 * result. The message text is split at its first colon into a sender name and a body. The optional
 * JSON payload supplies the conversation id, backend service and unread badge count.
 */
package com.evdedex.infra.messaging_ui.uicomponents;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.model.PushMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageParser {

    private static final String TAG = "PushMessageParser";
    private static final String KEY_COLLAPSE = "collapse_key";
    private static final String KEY_PAYLOAD = "payload";
    private static final String KEY_BADGE_UNREAD_COUNTER = "badge";
    private static final String DELIMITER = ":";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_CONVERSATION_ID = "conversationId";
    private static final String KEY_BACKEND_SERVICE = "backendService";


    @Nullable
    public static PushMessage parse(String from, Map<String, String> extras) {
        try {
            // The map is copied into a Bundle first, so both entry points share one parser.
            return parsePushMessage(from, convertDataToBundle(extras));
        } catch (Exception e) {
            // Any failure, including a null map, bad JSON or a badge number too large for int,
            // ends with null.
            LPMobileLog.e(TAG, "Push message parsing error");
        }
        return null;
    }

    @NonNull
    private static PushMessage parsePushMessage(String from, Bundle extras) throws JSONException {

        String collapseKey = extras.getString(KEY_COLLAPSE);
        // Empty defaults mean setters receive empty strings, not null, when the payload omits
        // these fields.
        String name = "";
        String value = extras.getString(KEY_MESSAGE);
        String conversationId = "";
        String backendService = "";

        // parse message title
        // example: name       :value
        // result:  name       ,value
        if (!TextUtils.isEmpty(value)) {
            // For "Agent: hi: there" the index is that of the first colon, giving name "Agent" and
            // value "hi: there". Without a colon the name stays empty and the value is kept
            // untrimmed.
            int idx = value.indexOf(DELIMITER);
            if (idx != -1) {
                name = value.substring(0, idx).trim();
                value = value.substring(idx + DELIMITER.length(), value.length()).trim();
            }
        }

        PushMessage pushMessage = new PushMessage(from, name, value);

        // payload
        String payload = extras.getString(KEY_PAYLOAD);
        if (!TextUtils.isEmpty(payload)) {
            // Malformed JSON throws JSONException here, which the entry points catch, so they
            // return null.
            JSONObject jPayload = new JSONObject(payload);
            // optString returns an empty string for missing keys instead of throwing.
            conversationId = jPayload.optString(KEY_CONVERSATION_ID);
            backendService = jPayload.optString(KEY_BACKEND_SERVICE);
            String unreadPushCounter = jPayload.optString(KEY_BADGE_UNREAD_COUNTER);
            // Only plain digit strings are accepted: "12" sets 12, while "-1" or "1.5" leave the
            // counter unset.
            if (!TextUtils.isEmpty(unreadPushCounter) && TextUtils.isDigitsOnly(unreadPushCounter)) {
                pushMessage.setCurrentUnreadMessagesCounter(Integer.valueOf(unreadPushCounter));
            }
        }

        pushMessage.setConversationId(conversationId);
        // The collapse key may be null when the extras lack it.
        pushMessage.setCollapseKey(collapseKey);
        pushMessage.setBackendService(backendService);

        return pushMessage;
    }

    /**
     * Copies each entry as a string; a null map throws before any entry is read.
     */
    public static Bundle convertDataToBundle(Map<String, String> data) {
        Bundle bData = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bData.putString(entry.getKey(), entry.getValue());
        }
        return bData;
    }

    public static PushMessage parseBundle(String from, Bundle bundle) {
        try {
            return parsePushMessage(from, bundle);
        } catch (Exception e) {
            LPMobileLog.e(TAG, "Push message parsing error");
        }
        return null;
    }
}
