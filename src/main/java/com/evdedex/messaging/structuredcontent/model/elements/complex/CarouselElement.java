/*
 * A container, not an actionable element, so nothing of its JSON is read by a superclass. The
 * padding is read directly, and the cards come from "elements" through BaseElement.parseList.
 * accept() hands the whole carousel to the visitor's CarouselElement overload.
 */
package com.evdedex.messaging.structuredcontent.model.elements.complex;

import com.evdedex.messaging.structuredcontent.model.elements.BaseElement;
import com.evdedex.messaging.structuredcontent.visitor.ElementVisitor;

import org.json.JSONObject;

import java.util.List;

/**
 * Cards shown one page each, "padding" dip apart.
 */
public class CarouselElement extends BaseElement {

    private final int mPadding;
    private final List<BaseElement> mElements;

    public CarouselElement(JSONObject json) {
        // A missing "padding" gives 0, so the cards sit with no gap between them.
        mPadding = json.optInt("padding");
        mElements = BaseElement.parseList(json.optJSONArray("elements"));
    }

    public int getPadding() {
        return mPadding;
    }

    public List<BaseElement> getElementList() {
        return mElements;
    }

    @Override
    public void accept(ElementVisitor visitor) {
        visitor.visit(this);
    }
}
