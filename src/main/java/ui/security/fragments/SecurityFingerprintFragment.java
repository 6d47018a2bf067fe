package ui.security.fragments;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtero.R;

import java.security.SecureRandom;

import ui.security.interfaces.OnSecurityConfirmedListener;

import util.FingerprintUtils;
import util.Utils;

/**
 * Fingerprint set up: one good scan confirms the method. The secret handed on is a short random
 * text; the activity keeps it, and the login screen sends it again after each good scan. The
 * layout is built in code.
 */
public class SecurityFingerprintFragment extends Fragment {

    public static final String TAG = "SecurityFingerprintFragment";
    private TextView mMessageView;
    private FingerprintUtils mFingerprint;
    private OnSecurityConfirmedListener mCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnSecurityConfirmedListener, or this cast throws when
        // the fragment attaches.
        mCallback = (OnSecurityConfirmedListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        final int padding = Utils.dp16(context);
        layout.setPadding(padding, padding, padding, padding);

        final TextView prompt = new TextView(context);
        prompt.setText(R.string.touch_sensor);
        prompt.setGravity(Gravity.CENTER);
        layout.addView(prompt);

        mMessageView = new TextView(context);
        mMessageView.setGravity(Gravity.CENTER);
        mMessageView.setPadding(0, padding, 0, 0);
        layout.addView(mMessageView);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fingerprint API needs Android M or later. On older devices only the prompt is shown
        // and no scan runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            startScan();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scan is cancelled whenever the screen leaves, so it never outlives the fragment.
        // onResume then starts a fresh scan.
        if (mFingerprint != null) {
            mFingerprint.getCancellationSignal().cancel();
            mFingerprint = null;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void startScan() {
        final Context context = getContext();
        final KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        final FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        if (!FingerprintUtils.checkFingerprintAvailability(context, keyguardManager, fingerprintManager)) {
            showMessage(getString(R.string.fingerprint_not_available), R.color.error_color);
            return;
        }
        // A new key is made under the same name on every resume, replacing the one before it.
        FingerprintUtils.generateKey();
        // Without a usable key and cipher no scan starts, and the error message is shown instead.
        if (!FingerprintUtils.cipherInit()) {
            showMessage(getString(R.string.fingerprint_not_available), R.color.error_color);
            return;
        }
        mFingerprint = new FingerprintUtils(context);
        mFingerprint.startAuth(fingerprintManager,
                new FingerprintManager.CryptoObject(FingerprintUtils.getCipher()),
                new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // cancelled (5) is this screen leaving: nothing to show
                        if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED && isAdded()) {
                            showMessage(errString, R.color.error_color);
                        }
                    }

                    @Override
                    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                        // Callbacks can arrive after the fragment is detached, when getString and
                        // getContext would fail. Such callbacks are dropped.
                        if (isAdded()) {
                            showMessage(helpString, R.color.help_color);
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        if (isAdded()) {
                            showMessage(getString(R.string.auth_failed), R.color.error_color);
                        }
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        // The finished scan needs no cancelling, so onPause skips it.
                        mFingerprint = null;
                        // The scan only gates this step. The secret passed on is random and does
                        // not come from the cipher.
                        mCallback.onLoginMethodConfirmed("fingerprint", newSecret());
                    }
                });
    }

    private void showMessage(CharSequence message, int colorRes) {
        // mMessageView exists only once onCreateView has run.
        mMessageView.setText(message);
        mMessageView.setTextColor(ContextCompat.getColor(getContext(), colorRes));
    }

    /**
     * 16 random hex digits.
     */
    private static String newSecret() {
        // 8 bytes give 16 hex digits. The & 0xff turns negative bytes into 00 to ff, so -1 becomes
        // "ff", never "ffffffff".
        final byte[] bytes = new byte[8];
        new SecureRandom().nextBytes(bytes);
        final StringBuilder secret = new StringBuilder();
        for (byte b : bytes) {
            secret.append(String.format("%02x", b & 0xff));
        }
        return secret.toString();
    }
}
