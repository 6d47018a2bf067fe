// Stand-in for the PinLockView library's listener (com.andrognito.pinlockview is not served).
package com.andrognito.pinlockview;

public interface PinLockListener {
    /** The PIN reached its full length (4 digits). */
    void onComplete(String pin);

    /** The last digit was deleted. */
    void onEmpty();

    /** A digit was added or deleted and the PIN is not yet full. */
    void onPinChange(int pinLength, String intermediatePin);
}
