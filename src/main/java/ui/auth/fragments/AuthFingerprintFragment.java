/*
 * Runs a fingerprint scan on API 23+ and reports the outcome to the host activity, which must
 * implement both security listener interfaces. onViewCreated builds the system authentication
 * callback and starts scanning. onPause cancels the scan and clears mIsFingerprintInitialised, so
 * the next onResume rebuilds the callback and scans again. On success, the PIN stored in
 * SecureDataset under the fingerprint alias is passed on as the credential. The fallback button
 * and a lockout error both report the "fingerprint" method as failed.
 */
package ui.auth.fragments;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valtero.R;

import data.security.SecureDataset;

import ui.GameWrapperApplication;
import ui.auth.interfaces.OnSecurityCompletedListener;
import ui.auth.interfaces.OnSecurityFailedListener;

import util.FingerprintUtils;

public class AuthFingerprintFragment extends Fragment {

    public static final String TAG = "AuthFingerprintFragment";
    private TextView textView;
    private FingerprintUtils mFingerPrint;
    private FingerprintManager.AuthenticationCallback authenticationCallback;
    /**
     * True while a scan started by onViewCreated or onResume is live; it keeps the onResume that
     * follows view creation from starting a second scan.
     */
    private boolean mIsFingerprintInitialised;
    private OnSecurityCompletedListener completedCallback;
    private OnSecurityFailedListener failedCallback;
    private SecureDataset mSecureDataset;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_auth_fingerprint, container, false);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSecureDataset = GameWrapperApplication.getApplicationComponent().provideSecureDataset();
        getActivity().getApplicationContext().getSharedPreferences("SSOID", Context.MODE_PRIVATE);

        textView = view.findViewById(R.id.authFingerprintErrorText);
        Button button = view.findViewById(R.id.authFingerprintNormalLogIn);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFingerPrint != null) {
                    // Cancels any running scan before falling back, so the sensor stops listening.
                    // mFingerPrint is null if initFingerprint never started a scan.
                    mFingerPrint.getCancellationSignal().cancel();
                }
                failedCallback.onLoginMethodFailed("fingerprint");

            }
        });
        initialiseAuthenticationListener();
        initFingerprint();
        // Set after the first scan starts, so the onResume that follows view creation skips
        // re-initialising.
        mIsFingerprintInitialised = true;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void initialiseAuthenticationListener() {
        // getContext() is null once the fragment is detached, so the TextView's own context is
        // used to resolve colours inside the callbacks.
        final Context context = getContext() == null ? textView.getContext() : getContext();
        authenticationCallback = new FingerprintManager.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                // Error code 5 (cancelled) shows no message
                CharSequence errorMessage = errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED ? "" : errString;
                textView.setText(errorMessage);
                textView.setTextColor(ContextCompat.getColor(context, R.color.error_color));
                textView.setVisibility(View.VISIBLE);

                // Error code 7 (too many attempts) falls back to normal login
                if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                    failedCallback.onLoginMethodFailed("fingerprint");
                }
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                // Help and failure messages update the view only while the fragment is added;
                // onAuthenticationFailed also needs an added fragment for getString.
                if (isAdded()) {
                    textView.setText(helpString);
                    textView.setTextColor(ContextCompat.getColor(context, R.color.help_color));
                    textView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                if (isAdded()) {
                    // A non-matching finger only changes the message and reports nothing to the
                    // host; the scan keeps running.
                    textView.setText(getString(R.string.auth_failed));
                    textView.setTextColor(ContextCompat.getColor(context, R.color.error_color));
                    textView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAuthenticationSucceeded(final FingerprintManager.AuthenticationResult result) {
                // The credential handed on is the stored PIN, not fingerprint data. An empty
                // string is passed when nothing is stored under FINGERPRINT_PIN_ALIAS.
                final String authPin = mSecureDataset.getString(SecureDataset.FINGERPRINT_PIN_ALIAS, "");
                completedCallback.onLoginMethodCompleted("fingerprint", authPin);
            }
        };
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onResume() {
        super.onResume();
        if (!mIsFingerprintInitialised) {
            // Clears any message left over from the previous scan before restarting.
            textView.setText("");
            initialiseAuthenticationListener();
            initFingerprint();
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onPause() {
        super.onPause();
        // Marks the scan as stopped so that the next onResume starts a fresh one.
        mIsFingerprintInitialised = false;
        if (mFingerPrint != null)
            mFingerPrint.getCancellationSignal().cancel();
    }


    @RequiresApi(api = Build.VERSION_CODES.M)
    private void initFingerprint() {
        KeyguardManager keyguardManager = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
        FingerprintManager fingerprintManager = (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE);
        // A scan starts only if the availability check passes and cipherInit succeeds; generateKey
        // runs before cipherInit on each attempt. Otherwise no callback fires, and mFingerPrint
        // keeps its previous value, possibly null.
        if (FingerprintUtils.checkFingerprintAvailability(getContext(), keyguardManager, fingerprintManager)) {

            FingerprintUtils.generateKey();

            if (FingerprintUtils.cipherInit()) {
                FingerprintManager.CryptoObject cryptoObject =
                        new FingerprintManager.CryptoObject(FingerprintUtils.getCipher());
                // A new FingerprintUtils is made for each scan; its cancellation signal is what
                // onPause and the fallback button cancel.
                mFingerPrint = new FingerprintUtils(getContext());
                mFingerPrint.startAuth(fingerprintManager, cryptoObject, authenticationCallback);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement both interfaces, or these casts throw
        // ClassCastException when the fragment attaches.
        completedCallback = (OnSecurityCompletedListener) getActivity();
        failedCallback = (OnSecurityFailedListener) getActivity();
    }
}
