/*
 * Abstract toolbar base for the messaging screen that holds a brand id for subclasses and offers
 * hooks that subclasses override. onResume and onPause pass the screen lifecycle to
 * registerReceivers and unregisterReceivers, which do nothing here. Every other hook is empty by
 * default.
 */
package com.evdedex.infra.messaging_ui.toolbar;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

import com.evdedex.infra.messaging_ui.fragment.IFeedbackActions;

public abstract class LPToolBar extends Toolbar {

    /**
     * Brand id used by subclasses; null until setBrandId is called.
     */
    protected String mBrandId;

    public LPToolBar(Context context) {
        super(context);
    }

    public LPToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LPToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Calls the receiver registration hook; pair each call with onPause.
     */
    public void onResume() {
        registerReceivers();
    }

    /**
     * Undoes what onResume registered, using the subclass hook.
     */
    public void onPause() {
        unregisterReceivers();
    }

    public void setBrandId(String brandId) {
        mBrandId = brandId;
    }

    /**
     * initReceivers is not called by this base class; a subclass must call it itself.
     */
    protected void initReceivers() {}

    protected void registerReceivers() {}

    protected void unregisterReceivers() {}

    protected void updateAgent() {}

    public void onInitCompleted() {}

    public void updateToolBarData() {}

    public void setAgentName(String agentName) {
    }

    public void setFeedBackMode(boolean isFeedBackMode, IFeedbackActions iFeedbackActions) {
    }

    public void onSurveySubmitted(IFeedbackActions iFeedbackActions) {}

}
