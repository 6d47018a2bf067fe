/*
 * Builds Android views from structured-content elements as the base of a visitor, holding the
 * context, brand id, global click listener and container operations that subclasses use while
 * building. Each call to createElementContentDescription sets the view's own description and also
 * appends it to one shared builder, so the returned string grows over the visitor's lifetime.
 * setElementClickListener wires a click to activateActions, which reports element metadata to the
 * global listener and then runs each action. setStyle maps an element style to text color,
 * typeface and a size dimension.
 */
package com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.visitor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.messaging_ui.uicomponents.list.OnSCActionClickListener;
import com.evdedex.messaging.structuredcontent.model.actions.BaseAction;
import com.evdedex.messaging.structuredcontent.model.elements.ActionableElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.ElementStyle;
import com.evdedex.messaging.structuredcontent.visitor.ElementVisitor;

import java.util.List;

import org.json.JSONArray;

public abstract class BaseViewBuilderVisitor implements ElementVisitor {

    protected Context mContext;
    protected OnSCActionClickListener mGlobalListener;
    protected String mBrandId;
    protected ViewBuilderVisitor.StructuredContentContainerOperations mStructuredContentContainerOperations;
    protected StringBuilder mContentDescriptionStringBuilder;

    /**
     * @param context                             Android context
     * @param brandId                             brand id passed to the actions' click listeners
     * @param globalListener                      is used to notify the system that a click has occurred
     * @param structuredContentContainerOperations is used to get runtime data about the container in which
     *                                            the structured content is rendered
     */
    public BaseViewBuilderVisitor(Context context, String brandId, OnSCActionClickListener globalListener, ViewBuilderVisitor.StructuredContentContainerOperations structuredContentContainerOperations) {
        mContext = context;
        mGlobalListener = globalListener;
        mBrandId = brandId;
        mStructuredContentContainerOperations = structuredContentContainerOperations;

        // content description
        mContentDescriptionStringBuilder = new StringBuilder();

        // The check runs after the fields are assigned, but a null argument still throws
        // IllegalArgumentException, so no visitor is returned without container operations.
        if (structuredContentContainerOperations == null) {
            throw new IllegalArgumentException("StructuredContentContainerOperations cannot be null");
        }
    }

    /**
     * Returns cumulative text: label "Button" with null text gives "Button, \n"; a later call with
     * "Image" and "cat" returns "Button, \nImage, cat\n", while that second view itself gets only
     * "Image, cat\n".
     */
    protected String createElementContentDescription(View outputView, String label, String text) {
        String contentDescription = label + ", " + (text == null ? "" : text) + "\n";
        outputView.setContentDescription(contentDescription);
        mContentDescriptionStringBuilder.append(contentDescription);
        return mContentDescriptionStringBuilder.toString();
    }

    protected void setElementClickListener(ActionableElement element, View androidView) {

        final List<BaseAction> actionList = element.getActions();
        // With no action list, no listener is attached here, so clicks on the view do nothing
        // through this path.
        if (actionList != null) {
            androidView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activateActions(actionList, element);
                }
            });
        }
    }

    /**
     * Triggers / Activates the action of an AbstractElement.
     * This method calls the global listener with the element's metadata (if any)
     * and then triggers the "onClick" of each action's listener.
     *
     * @param actionList the actions to trigger
     * @param element    the actionable element that has been clicked
     */
    protected void activateActions(List<BaseAction> actionList, ActionableElement element) {
        // Metadata reaches the global listener only when present; the actions run either way, in
        // list order, each built with the stored context and brand id.
        JSONArray metadata = element.getMetadata();
        if (metadata != null) {
            mGlobalListener.onClick(metadata);
        }
        for (BaseAction currAction : actionList) {
            currAction.getOnClickListener(mContext, mBrandId).onClick();
        }
    }

    /**
     * applyDimension scales by display density and the cast truncates, e.g. 10 dip at density 1.5
     * gives 15 px, at density 1.33 gives 13.
     */
    protected int convertDip2Pixels(Context context, int dip) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dip, r.getDisplayMetrics());
    }

    protected void setStyle(TextView textView, ElementStyle style) {

        if (style.getTextColor() != null) {
            textView.setTextColor(style.getTextColor());
        }

        // Bold and italic together combine into BOLD_ITALIC; neither flag leaves NORMAL.
        int typeface = Typeface.NORMAL;
        if (style.isBold() && style.isItalic()) {
            typeface = Typeface.BOLD_ITALIC;
        } else if (style.isBold()) {
            typeface = Typeface.BOLD;
        } else if (style.isItalic()) {
            typeface = Typeface.ITALIC;
        } else {
            typeface = Typeface.NORMAL;
        }
        // Passing the current typeface keeps its family and changes only the style.
        textView.setTypeface(textView.getTypeface(), typeface);

        // Small maps to the regular size, and so does any size the switch does not match, since
        // this initial value is kept.
        int textSizeId = R.dimen.regular_text_size;
        switch (style.getSize()) {
            case small:
                textSizeId = R.dimen.regular_text_size;
                break;
            case medium:
                textSizeId = R.dimen.large_text_size;
                break;
            case large:
                textSizeId = R.dimen.xlarge_text_size;
                break;
        }
        // getDimension already returns pixels, so the PX unit stops the size from being scaled a
        // second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                mContext.getResources().getDimension(textSizeId));
    }
}
