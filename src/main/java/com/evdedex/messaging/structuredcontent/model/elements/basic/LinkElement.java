/*
 * A link in structured content: ActionableElement reads its shared part of the JSON, then the link
 * takes its "uri" and "style". accept() passes it to the visitor's LinkElement overload.
 */
package com.evdedex.messaging.structuredcontent.model.elements.basic;

import com.evdedex.messaging.structuredcontent.model.elements.ActionableElement;
import com.evdedex.messaging.structuredcontent.visitor.ElementVisitor;

import org.json.JSONObject;

public class LinkElement extends ActionableElement {

    private final String mUri;
    private final ElementStyle mStyle;

    public LinkElement(JSONObject json) {
        super(json);
        // optString gives an empty string when "uri" is absent.
        mUri = json.optString("uri");
        mStyle = new ElementStyle(json.optJSONObject("style"));
    }

    public String getUri() {
        return mUri;
    }

    public ElementStyle getStyle() {
        return mStyle;
    }

    @Override
    public void accept(ElementVisitor visitor) {
        visitor.visit(this);
    }
}
