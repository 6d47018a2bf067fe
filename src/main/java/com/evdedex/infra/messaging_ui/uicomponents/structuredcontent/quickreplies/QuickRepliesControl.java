/*
 * Lays out a quick-replies element as rows of buttons. setQuickRepliesElement clears earlier
 * content, then walks the replies in order. It starts a new row every items-per-row replies and
 * lets one visitor per reply build that reply's button into the current row.
 */
package com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.quickreplies;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.evdedex.infra.messaging_ui.uicomponents.list.OnSCActionClickListener;
import com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.QRActionClickListener;
import com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.visitor.QuickRepliesViewBuilderVisitor;
import com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.visitor.ViewBuilderVisitor;
import com.evdedex.messaging.structuredcontent.model.elements.BaseElement;
import com.evdedex.messaging.structuredcontent.model.elements.complex.QuickRepliesElement;

import java.util.List;

/**
 * The quick replies: one button per reply, built by a QuickRepliesViewBuilderVisitor each, in rows
 * of the element's items per row.
 */
public class QuickRepliesControl extends LinearLayout {

    public QuickRepliesControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setQuickRepliesElement(QuickRepliesElement element, final int padding, String brandId,
                                       OnSCActionClickListener globalListener, QRActionClickListener quickRepliesActionListener) {
        // Clearing first lets the same control be rebound to another element without keeping the
        // old rows.
        removeAllViews();
        setPadding(padding, 0, padding, 0);
        // Container callbacks for the visitors: only the left padding is answered, and size,
        // timestamp and avatar requests are ignored here.
        ViewBuilderVisitor.StructuredContentContainerOperations operations = new ViewBuilderVisitor.StructuredContentContainerOperations() {
            @Override
            public void onChangeContainerSize(int height) {
            }

            @Override
            public int getLeftPadding() {
                return padding;
            }

            @Override
            public void showTimestamp(boolean isVisible) {
            }

            @Override
            public void showAvatar(boolean isVisible) {
            }
        };
        List<BaseElement> replies = element.getReplies();
        LinearLayout row = null;
        for (int i = 0; i < replies.size(); i++) {
            // Math.max keeps the divisor at least 1, so zero or negative items per row gives one
            // reply per row. Example: 7 replies at 3 per row make rows of 3, 3 and 1.
            if (i % Math.max(1, element.getItemsPerRow()) == 0) {
                row = new LinearLayout(getContext());
                addView(row);
            }
            // The visitor gets the reply's 1-based position and the total number of replies.
            QuickRepliesViewBuilderVisitor visitor = new QuickRepliesViewBuilderVisitor(getContext(), row, brandId, globalListener,
                    quickRepliesActionListener, i + 1, replies.size(), operations);
            replies.get(i).accept(visitor);
            // A reply for which the visitor builds no view adds nothing, but it still counts
            // toward its row's position.
            if (visitor.getOutputView() != null) {
                row.addView(visitor.getOutputView());
            }
        }
    }
}
