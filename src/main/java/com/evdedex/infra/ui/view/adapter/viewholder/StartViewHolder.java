/*
 * Abstract view holder for rows with a timestamp: the constructor finds the timestamp view, and
 * each setTimestampTextView call runs the base handling before writing the formatted time into it.
 */
package com.evdedex.infra.ui.view.adapter.viewholder;

import android.view.View;
import android.widget.TextView;

import com.evdedex.infra.ui.R;

public abstract class StartViewHolder extends BaseViewHolder {

	private final static String TAG = "StartViewHolder";

	protected TextView mTimestampTextView;

	public StartViewHolder(View itemView) {
		super(itemView);
		// Subclass layouts must include lpui_message_timestamp, because setTimestampTextView
		// writes to this view without a null check.
		mTimestampTextView = itemView.findViewById(R.id.lpui_message_timestamp);
	}

	@Override
	public void setTimestampTextView(long time) {
		super.setTimestampTextView(time);
		String timestamp = getTimeFormat(time);
		mTimestampTextView.setText(timestamp);
	}
}
