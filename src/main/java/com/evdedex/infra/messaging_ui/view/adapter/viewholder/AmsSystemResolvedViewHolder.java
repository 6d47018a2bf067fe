package com.evdedex.infra.messaging_ui.view.adapter.viewholder;

import android.view.View;

/**
 * The line that marks a resolved conversation; its sequence is -2 when it closes the conversation.
 */
public class AmsSystemResolvedViewHolder extends MessageViewHolder {

    private final int mMessageSequence;

    public AmsSystemResolvedViewHolder(View itemView, int messageSequence) {
        super(itemView);
        // Fixed for the holder; ConversationAdapter passes
        // ConversationUtils.RESOLVED_MESSAGE_SEQUENCE for every resolved row.
        mMessageSequence = messageSequence;
    }

    public int getMessageSequence() {
        return mMessageSequence;
    }
}
