/*
 * Runs a two-step PIN setup: the first completed PIN is stored, the view is reset and a confirm
 * listener takes over; a matching second PIN is passed to the host activity, and a mismatch
 * returns to the entry step. Both listeners are created in onViewCreated and swapped on the same
 * PinLockView, sharing the first PIN through mPIN.
 */
package ui.security.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.valtero.R;

import java.util.Objects;

import ui.security.interfaces.OnSecurityConfirmedListener;

public class SecurityPinFragment extends Fragment {

  /**
   * Log tag for the warning-level messages written by the listeners.
   */
  public static final String TAG = "PINLOCKVIEW";
  public static final String INITIAL_PIN_COMPLETE = "INITIAL_PIN_COMPLETE";
  private PinLockView mPinLockView;
  private PinLockListener mPinLockListener;
  private PinLockListener mPinLockConfirmListener;
  private TextView mPinLockTextView;
  /**
   * First PIN entered; it is kept after a mismatch until the next entry overwrites it.
   */
  private String mPIN;
  private OnSecurityConfirmedListener mCallback;

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setRetainInstance(true);
    // A saved PIN is restored only when it has exactly 4 characters; a saved "12345" or "" is
    // dropped and the view stays on the entry step. This runs after onViewCreated, so the views
    // initialPinComplete uses already exist.
    if (savedInstanceState != null) {
      String savedPin = savedInstanceState.getString(INITIAL_PIN_COMPLETE);
      if (savedPin != null && !savedPin.isEmpty()) {
        if (savedPin.length() == 4) {
          mPIN = savedPin;
          initialPinComplete();
        }
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putString(INITIAL_PIN_COMPLETE, mPIN);
    super.onSaveInstanceState(outState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_security_pin, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    initPinListener();
    initConfirmPinListener();
    mPinLockView = view.findViewById(R.id.pinLockViewSecurity);
    IndicatorDots indicatorDots = view.findViewById(R.id.pinLockIndicatorDotsSecurity);
    mPinLockTextView = view.findViewById(R.id.pinLockTextViewSecurity);
    // Only the entry listener is attached here; initialPinComplete swaps in the confirm listener.
    mPinLockView.setPinLockListener(mPinLockListener);
    mPinLockView.attachIndicatorDots(indicatorDots);
  }

  private void initConfirmPinListener() {
    mPinLockConfirmListener = new PinLockListener() {
      @Override
      public void onComplete(String pin) {
        // Objects.equals is null-safe, so a null mPIN counts as a mismatch instead of throwing.
        if (Objects.equals(mPIN, pin)) {
          Log.w(TAG, "PIN EQUALS");
          mCallback.onLoginMethodConfirmed("pin", pin);
        } else {
          Log.w(TAG, "PIN NOT EQUAL");
          mPinLockTextView.setText(R.string.msg_pin_does_not_match);
          // Resetting and reattaching the entry listener makes the next PIN start over as a new
          // first PIN.
          mPinLockView.resetPinLockView();
          mPinLockView.setPinLockListener(mPinLockListener);
        }
      }

      @Override
      public void onEmpty() {

      }

      @Override
      public void onPinChange(int pinLength, String intermediatePin) {

      }
    };
  }

  private void initPinListener() {
    mPinLockListener = new PinLockListener() {
      @Override
      public void onComplete(String pin) {
        Log.w(TAG, "PIN Complete");
        mPIN = pin;
        initialPinComplete();
      }

      @Override
      public void onEmpty() {
        Log.w(TAG, "PIN Empty");
      }

      @Override
      public void onPinChange(int pinLength, String intermediatePin) {

      }
    };
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Casting the host activity throws ClassCastException if it does not implement
    // OnSecurityConfirmedListener.
    mCallback = (OnSecurityConfirmedListener) getActivity();
  }

  private void initialPinComplete() {
    mPinLockTextView.setText(R.string.msg_enter_pin_confirm);
    mPinLockView.resetPinLockView();
    mPinLockView.setPinLockListener(mPinLockConfirmListener);
  }
}
