package com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.visitor;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.messaging_ui.uicomponents.list.OnSCActionClickListener;
import com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.QRActionClickListener;
import com.evdedex.messaging.structuredcontent.model.actions.BaseAction;
import com.evdedex.messaging.structuredcontent.model.elements.ActionableElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.ButtonElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.ElementStyle;
import com.evdedex.messaging.structuredcontent.model.elements.basic.ImageElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.LinkElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.MapElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.TextElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.WebViewElement;
import com.evdedex.messaging.structuredcontent.model.elements.complex.CarouselElement;
import com.evdedex.messaging.structuredcontent.model.elements.complex.LayoutElement;
import com.evdedex.messaging.structuredcontent.model.elements.complex.QuickRepliesElement;

import java.util.List;

/**
 * Builds one quick reply button per ButtonElement visited. Other element types produce no output
 * and are either ignored or only logged.
 */
public class QuickRepliesViewBuilderVisitor extends BaseViewBuilderVisitor {

    public static final String TAG = "QuickRepliesViewBuilderVisitor";

    // view containing all the quick reply buttons
    private ViewGroup mContainerView;
    private QRActionClickListener mQuickRepliesActionListener;
    // output of the visitor
    private View mOutputView = null;
    // quick replies buttons text limit
    private int mButtonTextLimit;
    // number of the current button
    private int mButtonSequenceInQuickReplies;
    // the total amount of quick replies buttons
    private int mTotalQuickRepliesButtons;

    /**
     * @param context                             Android context
     * @param containerView                       the view container that holds all quick replies buttons
     * @param brandId                             brand id passed to the actions' click listeners
     * @param globalListener                      is used to notify the system that a click has occurred
     * @param quickRepliesActionListener          is used to notify the quick replies listener that a click has occurred
     * @param buttonSequenceInQuickReplies        the sequence number of the current quick replies button
     * @param totalQuickRepliesButtons            the total amount of quick replies buttons
     * @param structuredContentContainerOperations is used to get runtime data about the container in which
     *                                            the structured content is rendered
     */
    public QuickRepliesViewBuilderVisitor(Context context, ViewGroup containerView, String brandId, OnSCActionClickListener globalListener, QRActionClickListener quickRepliesActionListener, int buttonSequenceInQuickReplies, int totalQuickRepliesButtons, ViewBuilderVisitor.StructuredContentContainerOperations structuredContentContainerOperations) {
        super(context, brandId, globalListener, structuredContentContainerOperations);
        mContainerView = containerView;
        mQuickRepliesActionListener = quickRepliesActionListener;
        mButtonTextLimit = context.getResources().getInteger(R.integer.lp_quick_replies_button_text_limit);
        mButtonSequenceInQuickReplies = buttonSequenceInQuickReplies;
        mTotalQuickRepliesButtons = totalQuickRepliesButtons;
    }

    @Override
    public void visit(final ButtonElement element) {

        // The container supplies layout params, but the button is not attached to it. The caller
        // adds getOutputView() to the container.
        Button button = (Button) LayoutInflater.from(mContext).inflate(R.layout.lpmessaging_ui_chat_bubble_sc_quick_reply_button, mContainerView, false);

        String title = element.getTitle();
        // Titles longer than the limit are cut to limit - 3 characters plus "...", so the shown
        // text is exactly limit characters long. For example, with limit 20 a 25-character title
        // shows 17 characters plus "...". A title of exactly the limit is kept whole.
        button.setText(title.length() > mButtonTextLimit ? title.substring(0, mButtonTextLimit - 3) + "..." : title);

        setStyle(button, element.getStyle());

        setElementClickListener(element, button);

        // content description
        button.setContentDescription(createElementContentDescription(button,
                mContext.getString(R.string.lp_accessibility_sc_button),
                element.getTitle()));

        // Holds the last button built. It stays null until a ButtonElement is visited.
        mOutputView = button;

    }

    /**
     * Returns null if no ButtonElement has been visited.
     */
    public View getOutputView() {
        return mOutputView;
    }

    /**
     * Create and return the AT content for sc quick reply buttons.
     * This method is overridden to return a original string for Quick Replies
     *
     * @param outputView the android widget used to read its AT content
     * @param label      the element label (unused in this method)
     * @param title      the element title
     * @return the AT content
     */
    @Override
    protected String createElementContentDescription(View outputView, String label, String title) {
        // The label is ignored. The format string receives the position, the total and the title
        // in that order, so it needs placeholders for two ints and a string, e.g. button 2 of 4.
        String contentDescription = String.format(
                mContext.getResources().getString(R.string.lpmessaging_ui_quick_replies_button_content_description),
                mButtonSequenceInQuickReplies,
                mTotalQuickRepliesButtons,
                title == null ? "" : title);
        outputView.setContentDescription(contentDescription);
        mContentDescriptionStringBuilder.append(contentDescription);
        return mContentDescriptionStringBuilder.toString();
    }

    /**
     * Triggers / Activates the action of an AbstractElement.
     * This method is overridden to activate quick reply actions.
     * Notifies the quick replies listener that a quick reply has been clicked.
     *
     * @param actionList - a list of the button actions
     * @param element    - the actionable element that has been clicked
     */
    @Override
    protected void activateActions(List<BaseAction> actionList, ActionableElement element) {
        // Metadata and the element's own actions run first. The quick replies listener is notified
        // afterwards, and only when it is non-null.
        super.activateActions(actionList, element);
        if (mQuickRepliesActionListener != null) {
            // A failed cast only skips the log line. The quick replies listener is still notified.
            try {
                ButtonElement buttonElement = (ButtonElement) element;
                LPMobileLog.d("QuickRepliesControl", "QuickReplies", "Button '" + buttonElement.getTitle() + "' was clicked");
            } catch (Exception e) {
                LPMobileLog.w(TAG, "activateActions: QuickReplies element is not a button. Cannot log");
            }

            //QR - Quick Replies
            mQuickRepliesActionListener.onClick();
        }
    }

    /**
     * Quick Replies buttons need a slightly different style
     *
     * @param textView the button to style
     * @param style    the element style to apply
     */
    @Override
    protected void setStyle(TextView textView, ElementStyle style) {
        super.setStyle(textView, style);
        int border = (int) mContext.getResources().getDimension(R.dimen.lpui_quick_reply_button_border_width);
        // This relies on the inflated button's background being a GradientDrawable. mutate() keeps
        // the colour, stroke and radius changes from reaching other drawables that share its
        // state.
        GradientDrawable shape = (GradientDrawable) textView.getBackground();
        shape.mutate();
        // The background colour is always applied. Border and radius change only when the style
        // supplies them; otherwise the layout's defaults remain.
        shape.setColor(style.getBackgroundColor());
        if (style.getBorderColor() != null) {
            shape.setStroke(border, style.getBorderColor());
        }
        if (style.getBorderRadius() != null) {
            shape.setCornerRadius(style.getBorderRadius());
        }

        textView.setBackground(shape);
    }

    @Override
    public void visit(LayoutElement element) {
        LPMobileLog.w(TAG, "visit(LayoutElement): not implemented in this class");
    }

    @Override
    public void visit(ImageElement element) {

    }

    @Override
    public void visit(TextElement element) {

    }

    @Override
    public void visit(LinkElement element) {

    }

    @Override
    public void visit(WebViewElement element) {
        LPMobileLog.w(TAG, "visit(WebViewElement): not implemented in this class");
    }

    @Override
    public void visit(CarouselElement element) {
        LPMobileLog.w(TAG, "visit(CarouselElement): not implemented in this class");
    }

    @Override
    public void visit(QuickRepliesElement element) {
        LPMobileLog.w(TAG, "visit(QuickRepliesElement): not implemented in this class");
    }

    @Override
    public void visit(MapElement element) {

    }
}
