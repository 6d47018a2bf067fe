package ui.auth;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.valtero.R;

import data.security.SecureDataset;

import domain.jurisdiction.JurisdictionIdentifier;

import receivers.AuthReceiver;

import ui.GameWrapperApplication;
import ui.auth.domain.LoginMethods;
import ui.auth.fragments.AuthFingerprintFragment;
import ui.auth.fragments.AuthPatternFragment;
import ui.auth.fragments.AuthPinFragment;
import ui.auth.interfaces.OnSecurityCompletedListener;
import ui.auth.interfaces.OnSecurityFailedListener;
import ui.auth.receivers.LoginReceiver;
import ui.webview.CustomWebViewClient;

import util.CookiesUtils;
import util.FingerprintUtils;
import util.HashUtils;
import util.LocalizationHelper;
import util.PreferenceUtils;

/**
 * Native quick login, opened in place of the web login page. Shows the login method set up on
 * this device (fingerprint, then pattern, then PIN, as the jurisdiction allows). A finished
 * entry is hashed with the method's UDI and handed to the main screen, which posts the PIN login;
 * the web page's answer comes back through LoginReceiver. Giving up, or the service dropping the
 * PIN, falls back to the web login.
 */
public class AuthActivity extends AppCompatActivity implements OnSecurityCompletedListener,
        OnSecurityFailedListener, CustomWebViewClient.LoginCallback {

    private static final String FRAGMENT_TAG = "authFragment";

    private PreferenceUtils mPreferenceUtils;
    private SecureDataset mSecureDataset;
    private SharedPreferences mSsoidPreferences;
    private LoginReceiver mLoginReceiver;
    /**
     * The method whose credential was last sent, e.g. "pin".
     */
    private String mMethod;

    public static void start(Context context, CookiesUtils cookiesUtils) {
        Intent intent = new Intent(context, AuthActivity.class);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
        // startActivity throws.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferenceUtils = GameWrapperApplication.getApplicationComponent().providePreferenceUtils();
        mSecureDataset = GameWrapperApplication.getApplicationComponent().provideSecureDataset();
        // This file holds the "<method>Login" flags that pickLoginFragment reads and forgetMethod
        // removes.
        mSsoidPreferences = getApplicationContext().getSharedPreferences("SSOID", Context.MODE_PRIVATE);
        mLoginReceiver = new LoginReceiver(this);
        // Registered before any fragment can send a credential, so the answer cannot arrive
        // unheard. onDestroy unregisters it even when onCreate falls back early.
        LoginReceiver.register(this, mLoginReceiver);

        // On recreation the fragment manager restores the fragment under FRAGMENT_TAG; adding it
        // again would stack a second one.
        if (savedInstanceState == null) {
            final Fragment fragment = pickLoginFragment();
            if (fragment == null) {
                fallBackToWebLogin();
                return;
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment, FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        LoginReceiver.unregister(this, mLoginReceiver);
        super.onDestroy();
    }

    /**
     * @return the fragment of the first method that is set up and allowed, or null
     */
    private Fragment pickLoginFragment() {
        final LoginMethods loginMethods = LoginMethods.createInstance(GameWrapperApplication
                .getApplicationComponent().provideVerifier(JurisdictionIdentifier.getInstance()));
        // The order sets priority: fingerprint, then pattern, then PIN. A method must be both
        // turned on here and allowed by the jurisdiction.
        if (mSsoidPreferences.getBoolean("fingerprintLogin", false) && loginMethods.isFingerprintVisible()
                && isFingerprintAvailable()) {
            return new AuthFingerprintFragment();
        }
        if (mSsoidPreferences.getBoolean("patternLogin", false) && loginMethods.isPatternVisible()) {
            return new AuthPatternFragment();
        }
        if (mSsoidPreferences.getBoolean("pinLogin", false) && loginMethods.isPinVisible()) {
            return new AuthPinFragment();
        }
        return null;
    }

    private boolean isFingerprintAvailable() {
        // FingerprintManager exists only from API 23. Below that, fingerprint is skipped and the
        // pattern or PIN is tried.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        return FingerprintUtils.checkFingerprintAvailability(this,
                (KeyguardManager) getSystemService(KEYGUARD_SERVICE),
                (FingerprintManager) getSystemService(FINGERPRINT_SERVICE));
    }

    /**
     * The credential is hashed with the UDI kept when the method was set up; the main screen posts
     * the hash and the UDI.
     */
    @Override
    public void onLoginMethodCompleted(String method, String credential) {
        // The key is the method name plus "Udi", e.g. "pinUdi". With no UDI or an empty entry,
        // nothing is sent.
        final String udi = mSecureDataset.getString(method + "Udi", null);
        if (udi == null || credential == null || credential.isEmpty()) {
            fallBackToWebLogin();
            return;
        }
        // Kept so that deletePin and expiredPin know which "<method>Login" flag to remove.
        mMethod = method;
        AuthReceiver.sendPostData(this, HashUtils.generateAndHashPIN(credential, udi), udi);
    }

    @Override
    public void onLoginMethodFailed(String method) {
        fallBackToWebLogin();
    }

    /**
     * Wrong PIN: tells how many attempts are left and clears the entry for another try.
     */
    @Override
    public void invalidPin() {
        final int attemptsLeft = mPreferenceUtils.getInvalidLoginCounter();
        Toast.makeText(this, getString(R.string.invalid_pin_attempts_left, attemptsLeft), Toast.LENGTH_LONG).show();
        // Only the fragment on screen is reset. Another kind of fragment is left as it is.
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment instanceof AuthPinFragment) {
            ((AuthPinFragment) fragment).resetPinView();
        } else if (fragment instanceof AuthPatternFragment) {
            ((AuthPatternFragment) fragment).resetPatternLockView();
        } else if (fragment instanceof AuthFingerprintFragment) {
            // a new fragment starts a new scan
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AuthFingerprintFragment(), FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public void deletePin() {
        // Must run before fallBackToWebLogin, which finishes the activity.
        forgetMethod();
        fallBackToWebLogin();
    }

    @Override
    public void expiredPin() {
        forgetMethod();
        fallBackToWebLogin();
    }

    @Override
    public void finishAuthActivity() {
        finish();
    }

    /**
     * The service no longer knows this device's PIN: the method is turned off here too.
     */
    private void forgetMethod() {
        // Null when no credential was sent yet; then only the counter is reset.
        if (mMethod != null) {
            // Removing e.g. "pinLogin" makes pickLoginFragment skip this method on later logins.
            mSsoidPreferences.edit().remove(mMethod + "Login").commit();
        }
        mPreferenceUtils.resetCounter();
    }

    /**
     * Lets the web login page through this time and has the main screen load it.
     */
    private void fallBackToWebLogin() {
        // Stored before the broadcast, so the main screen finds the bypass set when it loads the
        // page.
        mPreferenceUtils.storePolicyBypass(true);
        AuthReceiver.sendLoadBypassUrl(this);
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the app's locale to every resource lookup here, including the attempts toast.
        super.attachBaseContext(LocalizationHelper.onAttach(newBase));
    }
}
