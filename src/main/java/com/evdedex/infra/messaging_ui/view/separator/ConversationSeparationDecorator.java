/*
 * RecyclerView decoration that draws the theme's list divider under each row showing the
 * resolved-conversation marker. The divider is inset MARGIN pixels from both padded edges.
 * getItemOffsets gives those rows divider-height space above and below, so the drawn line has
 * room.
 */
package com.evdedex.infra.messaging_ui.view.separator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evdedex.infra.messaging_ui.view.adapter.viewholder.AmsSystemResolvedViewHolder;
import com.evdedex.messaging.model.ConversationUtils;

public class ConversationSeparationDecorator extends RecyclerView.ItemDecoration {
    /**
     * Used as raw pixels in the divider bounds, with no density scaling.
     */
    private static final int MARGIN = 10;
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};
    private Drawable mDivider;

    public ConversationSeparationDecorator(Context context) {
        // Reads the listDivider drawable from the current theme once. The TypedArray is recycled
        // right after reading.
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        mDivider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = parent.getChildAt(i);
            RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);

            // Only rows of this view holder type can carry the resolved-conversation sequence.
            if (!(viewHolder instanceof AmsSystemResolvedViewHolder)) {
                continue; // Not a conversation separator? Nothing to do!
            }

            AmsSystemResolvedViewHolder systemResolvedViewHolder = (AmsSystemResolvedViewHolder) viewHolder;

            // sequence -2 marks the conversation-closed indicator
            if (systemResolvedViewHolder.getMessageSequence() == ConversationUtils.RESOLVED_MESSAGE_SEQUENCE) {

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                // The divider sits just past the row's bottom margin and spans its intrinsic
                // height. For example, with bottom 500, margin 0, divider height 2 and an unpadded
                // parent 1080 wide, the bounds are left 10, top 500, right 1070, bottom 502.
                int top = view.getBottom() + params.bottomMargin;
                int bottom = top + mDivider.getIntrinsicHeight();
                int right = parent.getWidth() - parent.getPaddingRight() - MARGIN;
                int left = parent.getPaddingLeft() + MARGIN;

                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the conversation-closed separator gets divider-height space above and below.
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        if (viewHolder instanceof AmsSystemResolvedViewHolder && ((AmsSystemResolvedViewHolder) viewHolder).getMessageSequence() == ConversationUtils.RESOLVED_MESSAGE_SEQUENCE) {
            outRect.set(0, mDivider.getIntrinsicHeight(), 0, mDivider.getIntrinsicHeight());
        }
    }
}
