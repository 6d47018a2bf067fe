/*
 * Item view holder for the unread-messages indicator row, built on MiddleViewHolder. Its colors
 * are applied once in the constructor. Each later bind may replace the shown text from the bundle,
 * and the accessibility description is then rebuilt from whatever text the view ends up showing.
 */
package com.evdedex.infra.messaging_ui.view.adapter.viewholder;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.model.Message;
import com.evdedex.infra.ui.view.adapter.viewholder.MiddleViewHolder;
import com.evdedex.infra.ui.view.resources.ResourceHelper;

public class UiUnreadIndicatorViewHolder extends MiddleViewHolder implements AmsViewHolder {

    public UiUnreadIndicatorViewHolder(View itemView) {
        super(itemView);

        applyColors();
    }

    @Override
    public void applyChanges(Bundle bundle, Message message) {
        super.applyChanges(bundle, message);
        // A missing or empty text leaves the previous text in place, so a bundle without this key
        // only refreshes the content description.
        String messageText = bundle.getString(Message.EXTRA_MESSAGE_TEXT, null);
        if (!TextUtils.isEmpty(messageText)) {
            setMessageTextView(messageText);
        }

        // Runs after any text change so the description always matches the visible label.
        updateContentDescription();
    }

    @Override
    public void applyColors() {
        ResourceHelper.updateTextColor(mMessageTextView, R.color.unread_indicator_bubble_text_color);
        ResourceHelper.updateBackgroundSolidColor(mMessageTextView, R.color.unread_indicator_bubble_background_color);
    }

    @Override
    public void updateContentDescription() {
        // Reads the text back from the view, not from the bundle, so it also works when
        // applyChanges kept the old text.
        String messageText = mMessageTextView.getText().toString();
        setContentDescription(messageText);
    }
}
