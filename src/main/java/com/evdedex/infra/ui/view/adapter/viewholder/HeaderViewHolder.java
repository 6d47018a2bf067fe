/*
 * View holder for a header row: the constructor looks up the message text view once, and
 * setHeaderText writes into it; the content description is left unchanged and no copy text is
 * offered.
 */
package com.evdedex.infra.ui.view.adapter.viewholder;

import android.view.View;
import android.widget.TextView;

import com.evdedex.infra.ui.R;

public class HeaderViewHolder extends BaseViewHolder {

	private final static String TAG = "HeaderViewHolder";

	private TextView mHeaderTextView;

	public HeaderViewHolder(View itemView) {
		super(itemView);
		// The inflated layout must contain lpui_message_text, otherwise this stays null and
		// setHeaderText throws.
		mHeaderTextView = itemView.findViewById(R.id.lpui_message_text);
	}

	public void setHeaderText(String headerText) {
		mHeaderTextView.setText(headerText);
	}

	@Override
	public void updateContentDescription() {}

	@Override
	public String getTextToCopy() {
		return null;
	}
}
