/*
 * Resends an existing text message under its original event id, skipping the database insert and
 * going straight to sending.
 */
package com.evdedex.messaging.commands;

import com.evdedex.infra.utils.MaskedMessage;
import com.evdedex.messaging.Messaging;

/**
 * Command to resend an existing message
 */

public class ResendMessageCommand extends SendMessageCommand {
    private static final String TAG = ResendMessageCommand.class.getSimpleName();

    public ResendMessageCommand(Messaging controller,
                                String eventId,
                                String brandId,
                                String targetId,
                                MaskedMessage message

    ) {
        super(controller, brandId, targetId, message);
        // Overrides the event id after super so the resend refers to the stored message.
        mEventId = eventId;
    }


    @Override
    protected void addMessageToDBAndSend(String eId, MaskedMessage msg) {

        // No new row is written; the message is only sent when the conversation is open.
        sendMessageIfConversationOpen();

    }

}
