/*
 * A web view in structured content: ActionableElement reads its shared part of the JSON, then it
 * takes its "url" and "style". accept() passes it to the visitor's WebViewElement overload.
 */
package com.evdedex.messaging.structuredcontent.model.elements.basic;

import com.evdedex.messaging.structuredcontent.model.elements.ActionableElement;
import com.evdedex.messaging.structuredcontent.visitor.ElementVisitor;

import org.json.JSONObject;

public class WebViewElement extends ActionableElement {

    private final String mUrl;
    private final ElementStyle mStyle;

    public WebViewElement(JSONObject json) {
        super(json);
        // optString gives an empty string when "url" is absent.
        mUrl = json.optString("url");
        mStyle = new ElementStyle(json.optJSONObject("style"));
    }

    public String getUrl() {
        return mUrl;
    }

    public ElementStyle getStyle() {
        return mStyle;
    }

    @Override
    public void accept(ElementVisitor visitor) {
        visitor.visit(this);
    }
}
