/*
 * A text in structured content: ActionableElement reads its shared part of the JSON, then the text
 * takes its "text" and "style". accept() passes it to the visitor's TextElement overload.
 */
package com.evdedex.messaging.structuredcontent.model.elements.basic;

import com.evdedex.messaging.structuredcontent.model.elements.ActionableElement;
import com.evdedex.messaging.structuredcontent.visitor.ElementVisitor;

import org.json.JSONObject;

public class TextElement extends ActionableElement {

    private final String mText;
    private final ElementStyle mStyle;

    public TextElement(JSONObject json) {
        super(json);
        // optString gives an empty string when "text" is absent.
        mText = json.optString("text");
        mStyle = new ElementStyle(json.optJSONObject("style"));
    }

    public String getText() {
        return mText;
    }

    public ElementStyle getStyle() {
        return mStyle;
    }

    @Override
    public void accept(ElementVisitor visitor) {
        visitor.visit(this);
    }
}
