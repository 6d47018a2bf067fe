/*
 * Holds a text and, when clicked, sends it as a message through the shared Messaging controller
 * into the brand's current conversation.
 */
package com.evdedex.messaging.structuredcontent.model.actions;

import android.content.Context;

import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.MessagingFactory;
import com.evdedex.messaging.model.Conversation;

/**
 * Sends its text as the consumer's message in the brand's conversation.
 */
public class PublishTextAction extends BaseAction {

    private final String mText;

    public PublishTextAction(String text) {
        mText = text;
    }

    @Override
    public OnActionClickListener getOnClickListener(Context context, final String brandId) {
        return new OnActionClickListener() {
            @Override
            public void onClick() {
                // The controller and conversation are looked up at click time, so the message goes
                // to whichever conversation is current then.
                Messaging controller = MessagingFactory.getInstance().getController();
                Conversation conversation = controller.amsConversations.getConversation(brandId);
                // When no conversation is stored for the brand, sendMessage gets a null
                // conversation id along with the text.
                controller.sendMessage(brandId, conversation == null ? null : conversation.getConversationServerId(), mText);
            }
        };
    }
}
