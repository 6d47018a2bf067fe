// Stand-in for the PinLockView library's keypad (com.andrognito.pinlockview is not served): keys
// 1-9, 0 and Delete for a 4-digit PIN, reported to one listener and shown on attached dots.
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class PinLockView extends LinearLayout {
    /**
     * The length is fixed at four here, while the library's PinLockView takes it from setPinLength
     * or a layout attribute.
     */
    private static final int PIN_LENGTH = 4;
    private static final String DELETE = "Delete";
    private static final String[][] KEYS = {
            {"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {null, "0", DELETE}};

    private final StringBuilder mPin = new StringBuilder();
    private PinLockListener mListener;
    private IndicatorDots mIndicatorDots;

    public PinLockView(Context context) {
        this(context, null);
    }

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (String[] row : KEYS) {
            LinearLayout line = new LinearLayout(context);
            line.setOrientation(HORIZONTAL);
            for (final String key : row) {
                View cell;
                if (key == null) {
                    cell = new View(context);
                } else {
                    Button button = new Button(context);
                    button.setText(key);
                    button.setTag(key);
                    button.setOnClickListener(v -> onKey(key));
                    cell = button;
                }
                line.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /** The listener that hears of every change; null stops the reports. */
    public void setPinLockListener(PinLockListener listener) {
        mListener = listener;
    }

    public void attachIndicatorDots(IndicatorDots indicatorDots) {
        mIndicatorDots = indicatorDots;
        showDots();
    }

    /** Clears the digits and the dots; the listener stays. Safe to call from onComplete. */
    public void resetPinLockView() {
        mPin.setLength(0);
        showDots();
    }

    private void onKey(String key) {
        if (DELETE.equals(key)) {
            if (mPin.length() == 0) {
                return;
            }
            mPin.deleteCharAt(mPin.length() - 1);
        } else {
            if (mPin.length() >= PIN_LENGTH) {
                return;
            }
            mPin.append(key);
        }
        showDots();
        String pin = mPin.toString();
        PinLockListener listener = mListener;
        if (listener == null) {
            return;
        }
        if (pin.isEmpty()) {
            listener.onEmpty();
        } else if (pin.length() == PIN_LENGTH) {
            listener.onComplete(pin);
        } else {
            listener.onPinChange(pin.length(), pin);
        }
    }

    private void showDots() {
        if (mIndicatorDots != null) {
            mIndicatorDots.updateDots(mPin.length());
        }
    }
}
