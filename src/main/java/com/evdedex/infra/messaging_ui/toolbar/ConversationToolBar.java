/*
 * A toolbar that shows the default conversation title in white once its layout is inflated.
 */
package com.evdedex.infra.messaging_ui.toolbar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.evdedex.infra.messaging_ui.R;

/**
 * The conversation screen's toolbar: the screen's title.
 */
public class ConversationToolBar extends LPToolBar {

    public ConversationToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // Title and colour are set only after inflation finishes; ConversationActivity later swaps
        // the title in secure-form mode.
        super.onFinishInflate();
        setTitleTextColor(Color.WHITE);
        setTitle(R.string.lpmessaging_ui_conversation_title);
    }
}
