/*
 * Parses structured content JSON into a tree of elements by their "type" and lets a visitor walk
 * the tree through accept. parse sends each type string to its element class, whose constructor is
 * given the whole object. parseList does the same for each item of an array, keeping the items in
 * order. The four border flags start false and change only through setAllowedBorders or direct
 * writes.
 */
package com.evdedex.messaging.structuredcontent.model.elements;

import com.evdedex.messaging.structuredcontent.model.elements.basic.ButtonElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.ImageElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.LinkElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.MapElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.TextElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.WebViewElement;
import com.evdedex.messaging.structuredcontent.model.elements.complex.CarouselElement;
import com.evdedex.messaging.structuredcontent.model.elements.complex.LayoutElement;
import com.evdedex.messaging.structuredcontent.model.elements.complex.QuickRepliesElement;
import com.evdedex.messaging.structuredcontent.visitor.ElementVisitor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a structured content tree. The allowed-border flags are set by the enclosing layout
 * (bottom, left, top, right) and tell the view builder which sides and corners this element owns.
 */
public abstract class BaseElement {

    /**
     * Public and mutable, so the view builder reads them directly; all four are false until a
     * layout sets them.
     */
    public boolean mAllowBorderBottom;
    public boolean mAllowBorderLeft;
    public boolean mAllowBorderTop;
    public boolean mAllowBorderRight;

    public abstract void accept(ElementVisitor visitor);

    /**
     * The argument order is bottom, left, top, right, not the usual top-first order; swapping
     * arguments would draw borders on the wrong sides.
     */
    public void setAllowedBorders(boolean bottom, boolean left, boolean top, boolean right) {
        mAllowBorderBottom = bottom;
        mAllowBorderLeft = left;
        mAllowBorderTop = top;
        mAllowBorderRight = right;
    }

    /**
     * The element a structured content JSON object describes, by its "type".
     */
    public static BaseElement parse(JSONObject json) {
        String type = json.optString("type");
        switch (type) {
            // Both layout directions go to LayoutElement, which receives the whole JSON, "type"
            // included.
            case "vertical":
            case "horizontal":
                return new LayoutElement(json);
            case "text":
                return new TextElement(json);
            case "button":
                return new ButtonElement(json);
            case "image":
                return new ImageElement(json);
            case "map":
                return new MapElement(json);
            case "link":
                return new LinkElement(json);
            case "webview":
                return new WebViewElement(json);
            case "carousel":
                return new CarouselElement(json);
            case "quickReplies":
                return new QuickRepliesElement(json);
            default:
                // An unknown or missing type throws rather than being skipped, so one bad element
                // fails the whole parse, parseList included.
                throw new IllegalArgumentException("unknown element type: " + type);
        }
    }

    public static List<BaseElement> parseList(JSONArray array) {
        List<BaseElement> elements = new ArrayList<>();
        // A null array yields an empty list; otherwise order is kept, e.g. items of types text
        // then button give a TextElement then a ButtonElement.
        for (int i = 0; array != null && i < array.length(); i++) {
            elements.add(parse(array.optJSONObject(i)));
        }
        return elements;
    }
}
