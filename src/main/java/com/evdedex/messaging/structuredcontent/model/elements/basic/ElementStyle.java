/*
 * Turns an element's optional "style" object into fixed values once, at construction, so the
 * getters never parse again. Colours go through Color.parseColor, and the flags and size fall back
 * to defaults. Several basic elements each build one from their own "style" key.
 */
package com.evdedex.messaging.structuredcontent.model.elements.basic;

import android.graphics.Color;

import org.json.JSONObject;

/**
 * An element's "style": text colour, bold/italic, size, and its button colours. Colours not given
 * are null, except the background, which is white.
 */
public class ElementStyle {

    public enum ElementSize {
        small, medium, large
    }

    private final Integer mTextColor;
    private final boolean mBold;
    private final boolean mItalic;
    private final ElementSize mSize;
    /**
     * A plain int, unlike the other colours, because it always has a value.
     */
    private final int mBackgroundColor;
    private final Integer mBorderColor;
    private final Integer mBorderRadius;

    public ElementStyle(JSONObject style) {
        // A missing style becomes an empty object, so every key takes its default: no colours, not
        // bold, not italic, small size, white background.
        if (style == null) {
            style = new JSONObject();
        }
        mTextColor = color(style, "color");
        mBold = style.optBoolean("bold");
        mItalic = style.optBoolean("italic");
        // valueOf needs the exact lower-case constant name. "medium" gives medium, but "Medium" or
        // an unknown word throws IllegalArgumentException out of the constructor.
        mSize = ElementSize.valueOf(style.optString("size", "small"));
        Integer background = color(style, "background-color");
        mBackgroundColor = background == null ? Color.WHITE : background;
        mBorderColor = color(style, "border-color");
        // The has() check keeps a missing radius null. optInt alone would turn it into 0.
        mBorderRadius = style.has("border-radius") ? style.optInt("border-radius") : null;
    }

    private static Integer color(JSONObject style, String key) {
        // For example "#FF0000" gives 0xFFFF0000. Text parseColor cannot read throws
        // IllegalArgumentException.
        return style.has(key) ? Color.parseColor(style.optString(key)) : null;
    }

    public Integer getTextColor() {
        return mTextColor;
    }

    public boolean isBold() {
        return mBold;
    }

    public boolean isItalic() {
        return mItalic;
    }

    public ElementSize getSize() {
        return mSize;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public Integer getBorderColor() {
        return mBorderColor;
    }

    public Integer getBorderRadius() {
        return mBorderRadius;
    }
}
