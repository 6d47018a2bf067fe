/*
 * Lays out children as a FrameLayout, but dispatchDraw clips their drawing to a rounded rectangle
 * built from the stored radii. After the clip is lifted, it strokes straight border lines along
 * the edges chosen by setBorders. The radius and border setters store values and call invalidate.
 * The colour and width setters only change the paint, so they show at the next redraw.
 */
package com.evdedex.infra.ui.view.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame that clips its child to its corner radii and draws a border on the allowed sides.
 */
public class RoundedCornersLayout extends FrameLayout {

    /**
     * Eight values, an x and a y radius per corner, in the order Path.addRoundRect reads:
     * top-left, top-right, bottom-right, bottom-left.
     */
    private final float[] mRadii = new float[8];
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mBottom;
    private boolean mLeft;
    private boolean mTop;
    private boolean mRight;

    public RoundedCornersLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        setWillNotDraw(false);
    }

    public void setCornersRadius(float bottomLeft, float topLeft, float topRight, float bottomRight) {
        // Reorders the arguments into the path's corner order. For example, (1, 2, 3, 4) gives
        // corners {2, 3, 4, 1} and fills mRadii with 2,2,3,3,4,4,1,1.
        float[] corners = {topLeft, topRight, bottomRight, bottomLeft};
        for (int i = 0; i < 4; i++) {
            mRadii[2 * i] = corners[i];
            mRadii[2 * i + 1] = corners[i];
        }
        invalidate();
    }

    public void setBorders(boolean bottom, boolean left, boolean top, boolean right) {
        mBottom = bottom;
        mLeft = left;
        mTop = top;
        mRight = right;
        invalidate();
    }

    public void setBorderColor(int color) {
        mBorderPaint.setColor(color);
    }

    public void setBorderWidth(float width) {
        mBorderPaint.setStrokeWidth(width);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Path path = new Path();
        path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), mRadii, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(path);
        // Children draw inside the clip; restore removes it so the border lines below are not cut
        // at the rounded corners.
        super.dispatchDraw(canvas);
        canvas.restore();
        float w = getWidth();
        float h = getHeight();
        // Each line runs along an edge of the view, so half of each stroke's width lies outside
        // the view's bounds.
        if (mBottom) canvas.drawLine(0, h, w, h, mBorderPaint);
        if (mLeft) canvas.drawLine(0, 0, 0, h, mBorderPaint);
        if (mTop) canvas.drawLine(0, 0, w, 0, mBorderPaint);
        if (mRight) canvas.drawLine(w, 0, w, h, mBorderPaint);
    }
}
