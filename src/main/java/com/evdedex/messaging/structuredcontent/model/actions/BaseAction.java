/*
 * Parses a click action's JSON by its "type" into a LinkAction or a PublishTextAction. Each of
 * these builds a listener that runs the action when clicked.
 */
package com.evdedex.messaging.structuredcontent.model.actions;

import android.content.Context;

import org.json.JSONObject;

/**
 * What a click on an element does ("link" opens its uri, "publishText" sends its text).
 */
public abstract class BaseAction {

    public interface OnActionClickListener {
        void onClick();
    }

    /**
     * The listener keeps the context and brand passed here and acts with them when it is clicked
     * later.
     */
    public abstract OnActionClickListener getOnClickListener(Context context, String brandId);

    public static BaseAction parse(JSONObject json) {
        String type = json.optString("type");
        switch (type) {
            case "link":
                return new LinkAction(json.optString("uri"));
            case "publishText":
                return new PublishTextAction(json.optString("text"));
            default:
                // A missing type reads as "" through optString and throws here too, so one bad
                // action fails the parse of its element.
                throw new IllegalArgumentException("unknown action type: " + type);
        }
    }
}
