/*
 * A container whose replies come from the "replies" array through BaseElement.parseList, together
 * with how many fit on a row. accept() hands the whole element to the visitor's
 * QuickRepliesElement overload.
 */
package com.evdedex.messaging.structuredcontent.model.elements.complex;

import com.evdedex.messaging.structuredcontent.model.elements.BaseElement;
import com.evdedex.messaging.structuredcontent.visitor.ElementVisitor;

import org.json.JSONObject;

import java.util.List;

/**
 * Reply buttons ("replies"), "itemsPerRow" to a row.
 */
public class QuickRepliesElement extends BaseElement {

    private final int mItemsPerRow;
    private final List<BaseElement> mReplies;

    public QuickRepliesElement(JSONObject json) {
        // A missing "itemsPerRow" gives 8. An explicit 0 or a negative number is kept as it is.
        mItemsPerRow = json.optInt("itemsPerRow", 8);
        mReplies = BaseElement.parseList(json.optJSONArray("replies"));
    }

    public int getItemsPerRow() {
        return mItemsPerRow;
    }

    public List<BaseElement> getReplies() {
        return mReplies;
    }

    @Override
    public void accept(ElementVisitor visitor) {
        visitor.visit(this);
    }
}
