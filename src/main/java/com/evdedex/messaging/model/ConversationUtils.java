package com.evdedex.messaging.model;

import android.os.Bundle;

import com.evdedex.api.response.types.CloseReason;
import com.evdedex.infra.ICallback;
import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.utils.EncryptionVersion;
import com.evdedex.infra.utils.LocalBroadcast;
import com.evdedex.messaging.Messaging;

/**
 * Conversation steps shared by commands and handlers.
 */
public class ConversationUtils {

    public static final String SHOW_TTR = "SHOW_TTR";
    public static final String EXTRA_TARGET_ID = "EXTRA_TARGET_ID";
    /**
     * The sequence of the row that tells a conversation was closed.
     */
    public static final int RESOLVED_MESSAGE_SEQUENCE = -2;

    private final Messaging mController;

    public ConversationUtils(Messaging controller) {
        mController = controller;
    }

    /**
     * Adds the row that tells the conversation was closed (once per conversation).
     */
    public void addResolvedMessage(String brandId, String conversationId, String agentId, CloseReason closeReason, long closeTime,
                                   boolean updateUI, final ICallback<Long, Exception> callback) {
        // The wording depends only on whether the consumer closed it.
        String text = closeReason == CloseReason.CONSUMER ? "You closed the conversation" : "The conversation was closed";
        // The event id comes from the conversation id alone, e.g. "c1" gives "c1:resolved". Every
        // call for one conversation therefore yields the same id.
        MessagingChatMessage message = new MessagingChatMessage(agentId, text, closeTime, conversationId, conversationId + ":resolved",
                MessagingChatMessage.MessageType.SYSTEM_RESOLVED, MessagingChatMessage.MessageState.RECEIVED, EncryptionVersion.NONE);
        message.setServerSequence(RESOLVED_MESSAGE_SEQUENCE);
        // The callback runs on the background thread after the insert, and only success is
        // reported.
        mController.amsMessages.addMessage(message, updateUI).setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Long>() {
            @Override
            public void onResult(Long rowId) {
                // The callback is optional.
                if (callback != null) {
                    callback.onSuccess(rowId);
                }
            }
        }).execute();
    }

    /**
     * Tells the screen to show the time the agent takes to respond.
     */
    public static void showTTR(Messaging controller, String targetId) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_TARGET_ID, targetId);
        // The broadcast carries only the target id.
        LocalBroadcast.sendBroadcast(SHOW_TTR, extras);
    }
}
