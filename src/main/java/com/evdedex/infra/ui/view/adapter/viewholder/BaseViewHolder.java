package com.evdedex.infra.ui.view.adapter.viewholder;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.evdedex.infra.model.Message;
import com.evdedex.infra.ui.R;

import java.util.Date;

/**
 * A row of the conversation list: its message text (lpui_message_text, when the row has one), its
 * time and its accessibility description.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    protected TextView mMessageTextView;

    public BaseViewHolder(View itemView) {
        super(itemView);
        // Null for row layouts without lpui_message_text. setMessageTextView must not be called on
        // those rows.
        mMessageTextView = itemView.findViewById(R.id.lpui_message_text);
    }

    public abstract void updateContentDescription();

    /**
     * The text a copy action takes from this row.
     */
    public String getTextToCopy() {
        // Null when the row has no message text view.
        return mMessageTextView == null ? null : mMessageTextView.getText().toString();
    }

    /**
     * Rows that show their time override this.
     */
    public void setTimestampTextView(long time) {
    }

    /**
     * Time of day in the device's 12/24-hour form.
     */
    public String getTimeFormat(long time) {
        // Follows the device's 12/24-hour setting, so the same time shows as 14:05 or 2:05 PM.
        return DateFormat.getTimeFormat(itemView.getContext()).format(new Date(time));
    }

    /**
     * A change to the row's message; the base keeps nothing from it.
     */
    public void applyChanges(Bundle bundle, Message message) {
    }

    public void setMessageTextView(String text) {
        // Needs a row that has lpui_message_text.
        mMessageTextView.setText(text);
    }

    public void setContentDescription(String description) {
        // What accessibility services read for the whole row.
        itemView.setContentDescription(description);
    }
}
