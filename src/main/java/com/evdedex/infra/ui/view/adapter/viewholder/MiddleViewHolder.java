/*
 * View holder that binds no views itself and leaves the content description unchanged.
 */
package com.evdedex.infra.ui.view.adapter.viewholder;

import android.view.View;

public class MiddleViewHolder extends BaseViewHolder {

	private final static String TAG = "MiddleViewHolder";

	public MiddleViewHolder(View itemView) {
		super(itemView);
	}

	@Override
	public void updateContentDescription() {}
}
