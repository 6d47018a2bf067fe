package com.evdedex.infra.messaging_ui.view.adapter.viewholder;

/**
 * This interface indicates that RecyclerView.ViewHolder class should support following methods:<br>
 * 1) apply the colors of its views.
 * 2) prepare own content description for the accessibility
 */
public interface AmsViewHolder {
	/**
	 * Apply different colors to the views here.
	 */
	void applyColors();

	/**
	 * Builds the accessibility description from the views' current content.
	 */
	void updateContentDescription();
}
