package com.evdedex.messaging.structuredcontent.model.elements.complex;

import com.evdedex.messaging.structuredcontent.model.elements.BaseElement;
import com.evdedex.messaging.structuredcontent.visitor.ElementVisitor;

import org.json.JSONObject;

import java.util.List;

/**
 * A "vertical" or "horizontal" group of elements.
 */
public class LayoutElement extends BaseElement {

    /**
     * Derived from "type", not stored as text.
     */
    private final boolean mVertical;
    private final List<BaseElement> mElements;

    public LayoutElement(JSONObject json) {
        // Only the exact text "vertical" counts. A missing type, "Vertical" or "horizontal" all
        // give a horizontal layout.
        mVertical = "vertical".equals(json.optString("type"));
        mElements = BaseElement.parseList(json.optJSONArray("elements"));
    }

    public boolean isVerticalOrientation() {
        return mVertical;
    }

    public List<BaseElement> getElementList() {
        return mElements;
    }

    @Override
    public void accept(ElementVisitor visitor) {
        visitor.visit(this);
    }
}
