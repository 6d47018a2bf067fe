package com.evdedex.infra.messaging_ui.view.adapter.viewholder;

import android.view.View;

import com.evdedex.infra.messaging_ui.view.adapter.MessageRow;
import com.evdedex.infra.ui.view.adapter.viewholder.StartViewHolder;

/**
 * A message bubble (consumer, agent or the closed-conversation line) with its time.
 */
public class MessageViewHolder extends StartViewHolder implements AmsViewHolder {

    public MessageViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(MessageRow row) {
        // Text and time are set first, because the content description reads both.
        setMessageTextView(row.getMessage());
        setTimestampTextView(row.getTimestamp());
        updateContentDescription();
    }

    /**
     * The colours come from the row's layout.
     */
    @Override
    public void applyColors() {
    }

    @Override
    public void updateContentDescription() {
        // Reads as the text, a comma, then the time, for screen readers.
        setContentDescription(mMessageTextView.getText() + ", " + mTimestampTextView.getText());
    }
}
