/*
 * RecyclerView decoration that paints an "agent is typing" bubble just below the last adapter
 * item, without adding a real adapter row. setAgentIsTyping stores the flag and avatar URL, and
 * both onDraw and getItemOffsets read them. The bubble view is inflated and measured lazily on the
 * first onDraw. Until then getItemOffsets reserves no space. While typing, onDraw switches between
 * four indicator frames, loads the avatar with Picasso and invalidates the parent so it is drawn
 * again. getItemOffsets then adds the bubble's height below the last item so the bubble has room.
 */
package com.evdedex.infra.messaging_ui.view.decorators;

import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evdedex.infra.Infra;
import com.evdedex.infra.configuration.Configuration;
import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.ui.view.utils.picasso.CircleTransform;
import com.squareup.picasso.Picasso;

public class AgentIsTypingDecorator extends RecyclerView.ItemDecoration {
    public static final String TAG = AgentIsTypingDecorator.class.getSimpleName();
    private boolean mAgentIsTyping = false;
    private String mAvatarUrl;
    /**
     * Minimum time in milliseconds between frame switches, measured against
     * SystemClock.uptimeMillis.
     */
    private static long ANIMATE_DELAY = 200;
    /**
     * Starts at 0 so the first draw always switches to a new frame.
     */
    private long mLastFrameTime = 0;
    /**
     * Index of the frame the next switch will show. It cycles 0, 1, 2, 3 and then back to 0.
     */
    private int mCurrentDrawableIndex = 0;
    /**
     * Single bubble view, reused on every draw. It stays null until the first onDraw, and
     * getItemOffsets checks this.
     */
    private View isTypingView = null;

    public AgentIsTypingDecorator() {

    }

    /**
     * Only stores the values and does not request a redraw; they take effect on the next onDraw.
     */
    public void setAgentIsTyping(boolean agentIsTyping, String avatarUrl) {
        mAgentIsTyping = agentIsTyping;
        mAvatarUrl = avatarUrl;
    }

    @Override
    public void onDraw(Canvas c, final RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        // Inflated at draw time because the parent's context and width are needed. The view is
        // measured only here, so later changes to the parent's size do not resize it.
        if (isTypingView == null) {
            isTypingView = LayoutInflater.from(parent.getContext()).inflate(R.layout.lpmessaging_ui_chat_bubble_agent_is_typing, parent, false);
            fixLayoutSize(isTypingView, parent);
        }

        ImageView typingIndicator = isTypingView.findViewById(R.id.lpui_agent_is_typing_animated_indicator);
        typingIndicator.setVisibility(View.VISIBLE);
        // Returning here skips the invalidate at the end, so the redraw loop that drives the
        // animation stops once typing ends.
        if (!mAgentIsTyping) {
            typingIndicator.setVisibility(View.GONE);
            return;
        }
        typingIndicator.setVisibility(View.VISIBLE);

        //should set avatar to show avatar while typing
        ImageView agentBubbleAvatar = isTypingView.findViewById(R.id.lpui_agent_bubbleAvatar);
        // Runs on every draw, so a changed avatar URL shows up on the next frame.
        setAvatarImage(agentBubbleAvatar, mAvatarUrl);

        // this code will run every redraw - JUST DRAW THE BOTTOM ONE (The last agent is typing child)
        final int childCount = parent.getChildCount();
        // Walks the visible children to find the one bound to the last adapter position. If that
        // item is scrolled off screen, nothing is drawn, but the parent is still invalidated.
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final int adapterPosition = parent.getChildAdapterPosition(child);
            if (adapterPosition == parent.getAdapter().getItemCount() - 1) {
                if (child == null) {
                    return;
                }

                // Moves the origin to the last child's bottom edge, because fixLayoutSize laid the
                // bubble out at 0,0. Save and restore keep the translation from affecting later
                // drawing.
                c.save();
                c.translate(0, child.getBottom());

                // the view we want to add to the recycler
                draw(c, isTypingView);
                c.restore();
            }
        }

        // redraw to see if the agent is still typing
        parent.invalidate();
    }


    /**
     * Switches the frame at most once per ANIMATE_DELAY and draws the view every time. For
     * example, if the last switch was at 1000 ms, a draw at 1150 keeps the frame (1200 < 1150 is
     * false), and a draw at 1201 switches it.
     */
    private void draw(Canvas c, View view) {
        // animate the circle indicator
        long currentTime = SystemClock.uptimeMillis();
        if (mLastFrameTime + ANIMATE_DELAY < currentTime) {
            mLastFrameTime = currentTime;
            ImageView typingIndicator = view.findViewById(R.id.lpui_agent_is_typing_animated_indicator);
            int drawableId = R.drawable.lp_messaging_ui_ic_agent_typing_frame_00;

            // Shows the frame for the current index, then moves the index on. Frame 03 wraps the
            // index back to 0.
            switch (mCurrentDrawableIndex) {
                case 0:
                    drawableId = R.drawable.lp_messaging_ui_ic_agent_typing_frame_00;
                    mCurrentDrawableIndex = 1;
                    break;

                case 1:
                    drawableId = R.drawable.lp_messaging_ui_ic_agent_typing_frame_01;
                    mCurrentDrawableIndex = 2;
                    break;

                case 2:
                    drawableId = R.drawable.lp_messaging_ui_ic_agent_typing_frame_02;
                    mCurrentDrawableIndex = 3;
                    break;

                case 3:
                    drawableId = R.drawable.lp_messaging_ui_ic_agent_typing_frame_03;
                    mCurrentDrawableIndex = 0;
                    break;
            } // switch end

            Drawable drawable = view.getResources().getDrawable(drawableId);
            typingIndicator.setImageDrawable(drawable);
        }
        view.draw(c);
    }

    /**
     * A null or empty URL loads the bundled avatar icon, tinted with the configured color in
     * MULTIPLY mode. Otherwise the URL is loaded with that icon as placeholder. Both are cropped
     * to a circle.
     */
    private void setAvatarImage(ImageView avatarView, String avatarUrl) {
        if (TextUtils.isEmpty(avatarUrl)) {
            Picasso.with(Infra.instance.getApplicationContext())
                    .load(R.drawable.lp_messaging_ui_ic_agent_avatar)
                    .transform(new CircleTransform())
                    .into(avatarView);

            avatarView.setColorFilter(Configuration.getColor(R.color.agent_avatar_icon_color), PorterDuff.Mode.MULTIPLY);
        } else {
            // Clears any tint left by an earlier default-icon load, so a real photo is not tinted.
            avatarView.setColorFilter(null);

            Picasso.with(Infra.instance.getApplicationContext())
                    .load(avatarUrl)
                    .placeholder(R.drawable.lp_messaging_ui_ic_agent_avatar)
                    .transform(new CircleTransform())
                    .into(avatarView);
        }

    }

    /**
     * This function sets the size of the given view according to its layout params.
     */
    protected void fixLayoutSize(View view, ViewGroup parent) {

        // Check if layout params are set, if not, set wrap-content defaults.
        if (view.getLayoutParams() == null) {
            // The measure specs below read the width and height of the layout params, so they must
            // exist.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // The width is fixed to the parent's width. The height is unspecified, so the bubble takes
        // its natural height.
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        // Subtracts the parent's horizontal padding. For example, a parent 1080 wide with 16 px
        // padding on each side and a WRAP_CONTENT width gives the child at most 1048.
        final int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(),
                view.getLayoutParams().width);

        final int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(),
                view.getLayoutParams().height);

        view.measure(childWidthSpec, childHeightSpec);

        // Placed at the origin; onDraw's canvas translation decides where it appears on screen.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int position = parent.getChildAdapterPosition(view);
        // Unknown positions get no offset, and nothing is reserved before the bubble view exists.
        if ((position == RecyclerView.NO_POSITION) || (isTypingView == null)) {
            return;
        }

        // Only the last item gets extra space while typing: the bubble's height plus 2 px. A 120
        // px bubble therefore reserves 122 px.
        if (mAgentIsTyping && position == parent.getAdapter().getItemCount() - 1) {
            // in case agent is typing, just advance the isTypingView
            outRect.bottom = isTypingView.getHeight() + 2;
        }
    }
}
