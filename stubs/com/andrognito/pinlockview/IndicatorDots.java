// Stand-in for the PinLockView library's IndicatorDots (com.andrognito.pinlockview is not
// served): a row of 4 dots, one filled for each digit entered in the attached PinLockView.
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class IndicatorDots extends View {
    private static final int DOTS = 4;
    private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRing = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDiameter;
    private final float mSpacing;
    private int mFilled;

    public IndicatorDots(Context context) {
        this(context, null);
    }

    /**
     * Here the attributes only reach View, and the dots stay four, 14dp wide and 12dp apart; the
     * library's IndicatorDots reads diameter, spacing and dot drawables from them.
     */
    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mDiameter = 14 * density;
        mSpacing = 12 * density;
        mFill.setColor(Color.DKGRAY);
        mFill.setStyle(Paint.Style.FILL);
        mRing.setColor(Color.DKGRAY);
        mRing.setStyle(Paint.Style.STROKE);
        mRing.setStrokeWidth(2 * density);
    }

    /** Fills the first count dots and empties the rest. */
    void updateDots(int count) {
        mFilled = Math.max(0, Math.min(DOTS, count));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (DOTS * mDiameter + (DOTS - 1) * mSpacing) + getPaddingLeft() + getPaddingRight();
        int height = (int) mDiameter + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float rowWidth = DOTS * mDiameter + (DOTS - 1) * mSpacing;
        float left = (getWidth() - rowWidth) / 2f;
        float radius = mDiameter / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < DOTS; i++) {
            float cx = left + radius + i * (mDiameter + mSpacing);
            canvas.drawCircle(cx, cy, i < mFilled ? radius : radius - mRing.getStrokeWidth() / 2f,
                    i < mFilled ? mFill : mRing);
        }
    }
}
