/*
 * Turns each pushed messaging-event JSON into a notification, announces the agent's typing state,
 * stores the notification's content events, and then moves the conversation's stored server
 * sequence on. The Messaging instance given to the constructor supplies the conversation store,
 * the message store and the subscription manager. The subscription manager is told of a
 * conversation only after its events have been written. When the push carries no events but names
 * a dialog, the manager is told at once.
 */
package com.evdedex.messaging.network.socket;

import android.os.Bundle;

import com.evdedex.api.response.events.ContentEventNotification;
import com.evdedex.api.response.events.MessagingEventNotification;
import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.model.types.ChatState;
import com.evdedex.infra.network.socket.BaseResponseHandler;
import com.evdedex.infra.utils.LocalBroadcast;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.model.Conversation;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the events of a subscribed conversation as they are pushed (the agent's messages, the
 * consumer's own from another device) and moves the conversation's last sequence on; the agent's
 * chat state is broadcast. The subscription manager hears of each conversation's notifications.
 */
public class MessagingEventNotificationHandler extends BaseResponseHandler<MessagingEventNotification, Object> {

    /** Broadcast when the agent's chat state comes; EXTRA_AGENT_IS_TYPING tells whether it is COMPOSING. */
    public static final String AGENT_TYPING = "AGENT_TYPING";
    public static final String EXTRA_AGENT_IS_TYPING = "EXTRA_AGENT_IS_TYPING";

    private final Messaging mController;

    public MessagingEventNotificationHandler(Messaging controller) {
        mController = controller;
    }

    @Override
    protected MessagingEventNotification parse(JSONObject response) throws JSONException {
        return new MessagingEventNotification(response);
    }

    @Override
    protected boolean handle(MessagingEventNotification data) {
        // A null chat state means the push says nothing about typing, so nothing is broadcast; any
        // state other than COMPOSING broadcasts false.
        if (data.getAgentChatState() != null) {
            Bundle extras = new Bundle();
            extras.putBoolean(EXTRA_AGENT_IS_TYPING, ChatState.COMPOSING.name().equals(data.getAgentChatState()));
            LocalBroadcast.sendBroadcast(AGENT_TYPING, extras);
        }
        final ArrayList<ContentEventNotification> events = data.getBody();
        // A push with no events still counts as an arrival for its dialog, so the manager hears of
        // it; with no dialog id either, there is nothing to report.
        if (events.isEmpty()) {
            if (data.getDialogId() != null) {
                mController.getMessagingEventSubscriptionManager().onReceivedEvent(data.getDialogId());
            }
            return true;
        }
        // Every event is filed under the first event's dialog id; the brand is null when that
        // conversation is not stored yet.
        final String conversationId = events.get(0).dialogId;
        Conversation conversation = mController.amsConversations.findByServerId(conversationId);
        String brandId = conversation != null ? conversation.getBrandId() : null;
        mController.amsMessages.addMessagesFromServer(brandId, events, true)
                .setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Integer>() {
                    @Override
                    public void onResult(Integer added) {
                        // Runs after addMessagesFromServer's insert has executed; the list's last
                        // event gives the new sequence, e.g. events with sequences 4, 5, 6 store
                        // 6.
                        mController.amsConversations.updateLastServerSequenceByConvId(conversationId, events.get(events.size() - 1).sequence);
                        mController.getMessagingEventSubscriptionManager().onReceivedEvent(conversationId);
                    }
                }).execute();
        // Returns true at once, while storing and the sequence update go on through the database
        // command.
        return true;
    }

    @Override
    public String getAPIResponseType() {
        return MessagingEventNotification.Companion.getMESSAGING_EVENT_NOTIFICATION_TYPE();
    }
}
