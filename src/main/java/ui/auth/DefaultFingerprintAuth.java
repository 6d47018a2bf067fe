package ui.auth;

import android.app.Activity;

/**
 * Sets up fingerprint login straight away, when the user accepts the offer of it after the first
 * login: opens the security options on the fingerprint set up.
 */
public class DefaultFingerprintAuth {

    private final Activity mActivity;

    public DefaultFingerprintAuth(Activity activity) {
        mActivity = activity;
    }

    public void initFingerprint() {
        // Opens setup directly on fingerprint; the user does not pick a method.
        SetupActivity.start(mActivity, "fingerprint");
    }
}
