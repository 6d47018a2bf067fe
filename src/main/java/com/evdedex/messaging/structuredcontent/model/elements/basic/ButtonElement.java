/*
 * A button in structured content: ActionableElement reads its shared part of the JSON first, then
 * the button takes its "title" and "style". accept() hands the button to the visitor's
 * ButtonElement overload.
 */
package com.evdedex.messaging.structuredcontent.model.elements.basic;

import com.evdedex.messaging.structuredcontent.model.elements.ActionableElement;
import com.evdedex.messaging.structuredcontent.visitor.ElementVisitor;

import org.json.JSONObject;

public class ButtonElement extends ActionableElement {

    private final String mTitle;
    private final ElementStyle mStyle;

    public ButtonElement(JSONObject json) {
        super(json);
        // optString gives an empty string when "title" is absent, so the title is never null.
        mTitle = json.optString("title");
        mStyle = new ElementStyle(json.optJSONObject("style"));
    }

    public String getTitle() {
        return mTitle;
    }

    public ElementStyle getStyle() {
        return mStyle;
    }

    @Override
    public void accept(ElementVisitor visitor) {
        visitor.visit(this);
    }
}
