package com.evdedex.messaging.structuredcontent.model.elements;

import com.evdedex.messaging.structuredcontent.model.actions.BaseAction;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An element that can be clicked: its "tooltip", and from its "click" the actions (null when it
 * has no "click") and the metadata sent with a click.
 */
public abstract class ActionableElement extends BaseElement {

    private final String mTooltip;
    private List<BaseAction> mActions;
    private JSONArray mMetadata;

    protected ActionableElement(JSONObject json) {
        // A missing tooltip stays null rather than becoming empty.
        mTooltip = json.optString("tooltip", null);
        JSONObject click = json.optJSONObject("click");
        if (click != null) {
            // An empty list means a click that has no actions, while null means the element has no
            // click at all.
            mActions = new ArrayList<>();
            JSONArray actions = click.optJSONArray("actions");
            for (int i = 0; actions != null && i < actions.length(); i++) {
                // An unknown action type throws out of this constructor, so the element is not
                // built.
                mActions.add(BaseAction.parse(actions.optJSONObject(i)));
            }
            mMetadata = click.optJSONArray("metadata");
        }
    }

    public String getTooltip() {
        return mTooltip;
    }

    public List<BaseAction> getActions() {
        return mActions;
    }

    public JSONArray getMetadata() {
        return mMetadata;
    }
}
