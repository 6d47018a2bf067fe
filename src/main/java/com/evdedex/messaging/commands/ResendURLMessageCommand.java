/*
 * Resends a message whose stored server text wraps the user's text in a URL JSON object, sending
 * only the inner original text to the server.
 */
package com.evdedex.messaging.commands;

import android.support.annotation.NonNull;

import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.utils.MaskedMessage;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.network.socket.requests.SendMessageRequest;

import org.json.JSONObject;

public class ResendURLMessageCommand extends ResendMessageCommand{
    private static final String TAG = ResendURLMessageCommand.class.getCanonicalName();

    /**
     * Outer key of the stored JSON, holding an object with the original text under the key below.
     */
    private static final String KEY_JSON_HEADER = "message_with_url";
    private static final String KEY_JSON_TAG_MESSAGE = "original_message";

    public ResendURLMessageCommand(Messaging controller, String eventId, String brandId, String targetId, MaskedMessage message) {
        super(controller, eventId, brandId, targetId, message);
    }

    @NonNull
    @Override
    protected SendMessageRequest createMessageRequest(Messaging controller, String brandId, String targetId, String conversationServerId, String eventIdToUse){
        // Builds a plain send request like the base one, but with the unwrapped text as its
        // content.
        SendMessageRequest request = new SendMessageRequest( controller,
                eventIdToUse,
                targetId,
                brandId,
                conversationServerId);

        // send only the original message (in JSON to the server)
        request.setMessageContent(getMessage(mMessage.getServerMessage()));

        return request;
    }

    /**
     * Unwraps {"message_with_url":{"original_message":"hi"}} to "hi"; if the text is not JSON or
     * either key is missing, the error is logged and the input is returned unchanged.
     */
    private String getMessage(String message) {
        String result = message;

        try {
            JSONObject messageWithUrl = new JSONObject(message);
            messageWithUrl = messageWithUrl.getJSONObject(KEY_JSON_HEADER);
            result = messageWithUrl.getString(KEY_JSON_TAG_MESSAGE);
        } catch (Exception e) {
            LPMobileLog.e(TAG, " cannot parse json");
        }

        return result;
    }
}
