package com.evdedex.messaging.network.socket;

import com.evdedex.api.response.events.ContentEventNotification;
import com.evdedex.api.response.events.MessagingEventNotification;
import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.network.socket.BaseResponseHandler;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.model.Conversation;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the events of a subscribed conversation as they are pushed (the agent's messages, the
 * consumer's own from another device) and moves the conversation's last sequence on.
 */
public class MessagingEventNotificationHandler extends BaseResponseHandler<MessagingEventNotification, Object> {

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
        final ArrayList<ContentEventNotification> events = data.getBody();
        if (events.isEmpty()) {
            return true;
        }
        final String conversationId = events.get(0).dialogId;
        Conversation conversation = mController.amsConversations.findByServerId(conversationId);
        String brandId = conversation != null ? conversation.getBrandId() : null;
        mController.amsMessages.addMessagesFromServer(brandId, events, true)
                .setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Integer>() {
                    @Override
                    public void onResult(Integer added) {
                        mController.amsConversations.updateLastServerSequenceByConvId(conversationId, events.get(events.size() - 1).sequence);
                        mController.getMessagingEventSubscriptionManager().onReceivedEvent(conversationId);
                    }
                }).execute();
        return true;
    }

    @Override
    public String getAPIResponseType() {
        return MessagingEventNotification.Companion.getMESSAGING_EVENT_NOTIFICATION_TYPE();
    }
}
