/*
 * Shows a PIN pad with indicator dots and reports the entered PIN to the host activity. If the
 * user chooses normal login, it reports "pin" as failed. After one PIN is reported, the listener
 * is detached, so further entries complete nothing until the host calls resetPinView.
 */
package ui.auth.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.valtero.R;

import ui.auth.interfaces.OnSecurityCompletedListener;
import ui.auth.interfaces.OnSecurityFailedListener;

public class AuthPinFragment extends Fragment {
    public static final String TAG = "AuthPinFragment";
    private PinLockListener mPinLockListener;
    private OnSecurityCompletedListener completedCallback;
    private PinLockView mPinLockView;
    private Button normalLogIn;
    private IndicatorDots mIndicatorDots;
    private OnSecurityFailedListener failedCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_auth_pin, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPinLockListener = new PinLockListener() {

            @Override
            public void onComplete(String pin) {
                completedCallback.onLoginMethodCompleted("pin", pin);
                // Detaching here stops further taps from reporting a second PIN while the host is
                // still checking the first.
                mPinLockView.setPinLockListener(null);
            }

            @Override
            public void onPinChange(int pinLength, String intermediatePin) {

            }

            @Override
            public void onEmpty() {

            }
        };

        mPinLockView = view.findViewById(R.id.pinLockViewAuth);
        mPinLockView.setPinLockListener(mPinLockListener);

        mIndicatorDots = view.findViewById(R.id.indicator_dots_auth);
        // The indicator dots show how many digits have been entered, so they must be attached to
        // the pad.
        mPinLockView.attachIndicatorDots(mIndicatorDots);

        normalLogIn = view.findViewById(R.id.authPinNormalLogIn);
        normalLogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                failedCallback.onLoginMethodFailed("pin");
            }
        });
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement both interfaces, or these casts throw
        // ClassCastException on attach.
        completedCallback = (OnSecurityCompletedListener) getActivity();
        failedCallback = (OnSecurityFailedListener) getActivity();
    }

    public void resetPinView() {
        mPinLockView.resetPinLockView();
        // Reattaches the listener that onComplete removed; without this, a retry would never reach
        // the host.
        mPinLockView.setPinLockListener(mPinLockListener);
    }

}
