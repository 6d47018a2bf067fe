/*
 * Screen where the user turns PIN, pattern or fingerprint login on or off. It opens with a
 * method-choice fragment and can jump straight to one method's setup fragment through an intent
 * extra. Turning a method on loads its entry fragment; turning it off asks the presenter to delete
 * the stored hash. When a fragment confirms a code, the activity flags the method in the "SSOID"
 * preferences and stores a generated UDI and PIN hash in the secure dataset. It then hands them,
 * with the SSOID, to the presenter behind a progress dialog, and the presenter answers through
 * hideDialog or closeScreen.
 */
package ui.security;

import analytics.gagtm.GoogleTracker;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valtero.R;

import data.objects.LoginObject;
import data.security.SecureDataset;

import domain.jurisdiction.JurisdictionIdentifier;
import domain.jurisdiction.JurisdictionVerifier;

import mvp.BaseActivity;

import receivers.NetworkChangeReceiver;

import ui.GameWrapperApplication;
import ui.auth.domain.LoginMethods;
import ui.security.fragments.SecurityFingerprintFragment;
import ui.security.fragments.SecurityMethodFragment;
import ui.security.fragments.SecurityPatternFragment;
import ui.security.fragments.SecurityPinFragment;
import ui.security.interfaces.OnOKPressedListener;
import ui.security.interfaces.OnSecurityConfirmedListener;
import ui.security.interfaces.OnSwitchTrueListener;

import util.ActivityUtils;
import util.AlertUtils;
import util.HashUtils;
import util.LocalizationHelper;
import util.PreferenceUtils;
import util.network.NetworkUtils;

public class SecurityOptionsActivity
        extends BaseActivity<SecurityOptionsContract.View, SecurityOptionsContract.Presenter>
        implements SecurityOptionsContract.View, OnSwitchTrueListener, OnSecurityConfirmedListener, OnOKPressedListener,
        NetworkChangeReceiver.ConnectivityReceiverListener {

    private static final String TAG = "SecurityOptionsActivity";
    /**
     * Intent extra key; onCreate recognises the values "pin", "fingerprint" and "pattern".
     */
    private static final String METHOD_EXTRA = "methodExtra";
    private BroadcastReceiver networkChangeReceiver;
    private RelativeLayout securityOptionsLayout;
    /**
     * Read once in onCreate; it is null when no SSOID was ever stored.
     */
    private String ssoid;
    private String udi;
    private String hash;
    /**
     * Preference key "<method>Login" of the method being set up; it stays null until
     * onLoginMethodConfirmed, and close and back use it to drop that flag.
     */
    private String loginMethod;
    private ProgressDialog mProgressDialog;
    private SharedPreferences sharedPreferences;
    private SecureDataset mSecureDataset;
    private PreferenceUtils mPreferenceUtils;
    private NetworkUtils networkCalls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These dependencies are assigned before super.onCreate, so they are ready whenever
        // createPresenter, which reads three of them, is called.
        mPreferenceUtils = GameWrapperApplication.getApplicationComponent().providePreferenceUtils();
        networkCalls = GameWrapperApplication.getApplicationComponent().provideNetworkCalls();
        sharedPreferences = getApplicationContext().getSharedPreferences("SSOID", Context.MODE_PRIVATE);
        mSecureDataset = GameWrapperApplication.getApplicationComponent().provideSecureDataset();
        ssoid = sharedPreferences.getString("SSOID", null);
        networkChangeReceiver = GameWrapperApplication.getApplicationComponent().provideNetworkReceiver(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_options);
        // Indeterminate and not cancelable, so it stays up until the presenter calls hideDialog.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        securityOptionsLayout = findViewById(R.id.security_options_layout);

        final ImageView exitButton = findViewById(R.id.close_button);
        exitButton.setOnClickListener(view -> {
            //drop the flag of the login method whose setup was not completed
            sharedPreferences.edit().remove(loginMethod).commit();
            finish();
        });
        // Skipped on recreation, because the fragment manager restores its own back stack and
        // re-adding would duplicate fragments.
        if (savedInstanceState == null) {
            // The choice fragment is the first back-stack entry, which is what onBackPressed
            // relies on when it sees a count of one.
            this.loadFragment(new SecurityMethodFragment(), "firstFragment");
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String methodExtra = extras.getString(METHOD_EXTRA);
                // An extra that matches no case leaves the user on the choice fragment.
                switch (methodExtra) {
                    case "pin":
                        onSwitchChanged(SECURITY_METHOD_PIN, true);
                        break;
                    case "fingerprint":
                        onSwitchChanged(SECURITY_METHOD_FINGERPRINT, true);
                        break;
                    case "pattern":
                        onSwitchChanged(SECURITY_METHOD_PATTERN, true);
                        break;
                }
            }
        }

        final LoginMethods loginMethods =
                LoginMethods.createInstance(new JurisdictionVerifier(mPreferenceUtils.getUserState()));
        GoogleTracker.trackAlternativeLoginOptionsDisplayedEvent(true, loginMethods, this);
    }

    public static void start(Context context, String loginMethod) {
        Intent starter = new Intent(context, SecurityOptionsActivity.class);
        // NEW_TASK lets callers start this screen from a non-activity context.
        starter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle extras = new Bundle();
        extras.putString(METHOD_EXTRA, loginMethod);
        starter.putExtras(extras);
        context.startActivity(starter);
    }

    public static void start(Context context) {
        // Started without an extra, so only the method-choice fragment is shown.
        context.startActivity(new Intent(context, SecurityOptionsActivity.class));
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so the receiver only listens while the
        // screen is visible.
        ActivityUtils.startConnectivityIntentFilter(this, networkChangeReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(networkChangeReceiver);
    }

    @Override
    protected SecurityOptionsContract.Presenter createPresenter() {
        return new SecurityOptionsPresenter(networkCalls, sharedPreferences, mSecureDataset, JurisdictionIdentifier.getInstance());
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // The static connectivity state is checked instead of the parameter, and the snackbar is
        // shown only when offline.
        if (!NetworkChangeReceiver.isConnected()) {
            AlertUtils.showNoInternetConnectionSnackbar(SecurityOptionsActivity.this,
                    securityOptionsLayout);
        }
    }

    @Override
    public void onBackPressed() {
        // One entry means only the choice fragment is left, so the activity finishes instead of
        // popping to an empty container.
        if (this.getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            super.onBackPressed();
            // After popping a setup fragment, the preference flag of the method being set up is
            // removed.
            if(sharedPreferences.getBoolean(loginMethod, true)) {
                sharedPreferences.edit().remove(loginMethod).commit();
            }
        }
    }

    @Override
    public void loadFragment(Fragment fragment, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Replacing and adding to the back stack lets Back return to the previous fragment instead
        // of closing the screen.
        transaction.replace(R.id.frameLayoutSecurity, fragment);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    @Override
    public void onSwitchChanged(String securityMethod, boolean enabled) {
        // Enabling a method loads its entry fragment and tracks whether this is its first setup,
        // then clears that first-setup flag so the event reports true only once. Disabling deletes
        // using the "<method>Login" and "<method>Udi" keys.
        switch (securityMethod) {
            case SECURITY_METHOD_PIN:
                if (enabled) {
                    loadFragment(new SecurityPinFragment(), "pinEntry");
                    GoogleTracker.trackPinLoginSetEvent(mPreferenceUtils.isFirstPinSetup(), this);
                    mPreferenceUtils.storeFirstPinSetup(false);
                } else {
                    presenter.deletePinHash("pinLogin", "pinUdi");
                }
                break;
            case SECURITY_METHOD_PATTERN:
                if (enabled) {
                    loadFragment(new SecurityPatternFragment(), "patternEntry");
                    GoogleTracker.trackPatternLoginSetEvent(mPreferenceUtils.isFirstPatternSetup(), this);
                    mPreferenceUtils.storeFirstPatternSetup(false);
                } else {
                    presenter.deletePinHash("patternLogin", "patternUdi");
                }
                break;
            case SECURITY_METHOD_FINGERPRINT:
                if (enabled) {
                    loadFragment(new SecurityFingerprintFragment(), "fingerprintEntry");
                    GoogleTracker.trackFingerprintLoginSetEvent(mPreferenceUtils.isFirstFingerprintSetup(), this);
                    mPreferenceUtils.storeFirstFingerprintSetup(false);
                } else {
                    presenter.deletePinHash("fingerprintLogin", "fingerprintUdi");
                }
                break;
        }
    }

    @Override
    public void onLoginMethodConfirmed(String loginMethod, String pin) {
        // Keys derive from the method name: "pin" yields "pinLogin", "pinUdi" and "pinHash",
        // matching the keys onSwitchChanged passes when deleting.
        sharedPreferences.edit().putBoolean(loginMethod + "Login", true).commit();
        // The UDI is generated first because the PIN hash below is computed from it.
        udi = retrieveHashedUdi(loginMethod + "Udi");
        hash = retrieveHashedPin(loginMethod + "Hash", pin, udi);
        if (loginMethod.equals("fingerprint")) {
            // Fingerprint login additionally keeps the plain PIN under a fixed alias in the secure
            // dataset.
            mSecureDataset.putString(SecureDataset.FINGERPRINT_PIN_ALIAS, pin);
        }
        // Remembered so closeScreen and the back and close buttons can remove this flag again.
        this.loginMethod = loginMethod + "Login";
        mProgressDialog.show();
        // createLoginObject reads the udi and hash fields set just above, so it must run after
        // them.
        presenter.storePinHash(this.loginMethod, createLoginObject());
        Log.w(TAG, sharedPreferences.getAll().keySet().toString());
    }

    private String retrieveHashedUdi(String key) {
        // A fresh UDI is generated on each confirmation and overwrites any value stored under the
        // key.
        String udi = HashUtils.generateUDI(getApplicationContext());
        mSecureDataset.putString(key, udi);
        return udi;
    }

    private String retrieveHashedPin(@NonNull String key, @NonNull String pin, @NonNull String udi) {
        String hash = HashUtils.generateAndHashPIN(pin, udi);
        mSecureDataset.putString(key, hash);
        return hash;
    }

    @Override
    public void hideDialog() {
        mProgressDialog.dismiss();
    }

    @Override
    public void closeScreen() {
        // Clears the whole secure dataset, not just the current method's entries, before dropping
        // the flag and closing.
        mSecureDataset.clear();
        sharedPreferences.edit().remove(loginMethod).apply();
        finish();
    }

    @Override
    public void onOKPressed() {
        finish();
    }

    private LoginObject createLoginObject() {
        return new LoginObject.LoginObjectBuilder()
                .setPinUdi(udi)
                .setPinHash(hash)
                .setSsoid(ssoid)
                .createLoginObject();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the screen's resources use the app's chosen locale.
        super.attachBaseContext(LocalizationHelper.onAttach(newBase));
    }
}
