/*
 * Lets the user pick a login method (PIN, fingerprint or pattern), then opens the security options
 * screen for that choice and finishes. onCreate reads an optional LoginMethods extra and probes
 * the fingerprint hardware before the layout is built. hideLoginMethods then removes the buttons
 * that the extra marks invisible, and setupView wires every button. Each exit stores the
 * first-login flag as false before finishing, whether the user picks a method, closes or cancels.
 */
package ui.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.valtero.R;

import ui.GameWrapperApplication;
import ui.auth.domain.LoginMethods;
import ui.security.SecurityOptionsActivity;

import util.FingerprintUtils;
import util.LocalizationHelper;
import util.PreferenceUtils;

public class SetupActivity extends AppCompatActivity {

    /**
     * Intent extra key that start(Context, LoginMethods) writes and onCreate reads back; both
     * sides must use this same key.
     */
    private static final String LOGIN_METHODS = "LOGIN_METHODS";
    /**
     * Key under which start(Context, String) puts the method name in the bundle sent to
     * SecurityOptionsActivity.
     */
    public static final String METHOD_EXTRA = "methodExtra";
    public static final String TAG = "SetupActivity";

    private Button pinButton;
    private Button fingerprintButton;
    private Button patternButton;
    private LoginMethods mLoginMethods;
    /**
     * Stays false below API 23 (M), so on older devices setupView always hides the fingerprint
     * button.
     */
    private boolean fpEnabled = false;
    private PreferenceUtils mPreferenceUtils;

    /**
     * Start setup activity
     *
     * @param context caller context
     */
    public static void start(Context context) {
        // No LOGIN_METHODS extra is added, so mLoginMethods is null in onCreate and no button is
        // hidden by hideLoginMethods.
        Intent intent = new Intent(context, SetupActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mPreferenceUtils = GameWrapperApplication.getApplicationComponent().providePreferenceUtils();
        // Null when the activity was launched through start(Context); hideLoginMethods returns
        // early in that case.
        mLoginMethods = getIntent().getParcelableExtra(LOGIN_METHODS);

        // The fingerprint APIs exist only from API 23; this check must run before setupView, which
        // reads fpEnabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fpEnabled = FingerprintUtils.checkFingerprintHardware(this);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        pinButton = findViewById(R.id.setup_pin_button);
        fingerprintButton = findViewById(R.id.setup_fingerprint_button);
        patternButton = findViewById(R.id.setup_pattern_button);
        // Must come after the three findViewById calls, since it changes the visibility of those
        // buttons.
        hideLoginMethods();
        // setupView can hide the fingerprint button again, so it shows only when LoginMethods
        // allows it and hardware is present: fingerprintVisible true but no hardware still gives
        // GONE.
        setupView();
    }

    /**
     * Setup view with login methods and listeners
     */
    private void setupView() {
        ImageView closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close and cancel clear the first-login flag just as picking a method does, so
                // declining setup is recorded the same way.
                mPreferenceUtils.storeFirstLogin(false);
                finish();
            }
        });

        pinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Each method button passes its own name ("pin", "fingerprint" or "pattern") as
                // the method to configure, then clears the first-login flag and finishes.
                SecurityOptionsActivity.start(getApplicationContext(), "pin");
                mPreferenceUtils.storeFirstLogin(false);
                finish();
            }
        });


        // A button without a listener would do nothing when tapped, so the else branch removes it
        // from the layout instead.
        if (fpEnabled) {
            fingerprintButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    SecurityOptionsActivity.start(getApplicationContext(), "fingerprint");
                    mPreferenceUtils.storeFirstLogin(false);
                    finish();
                }
            });
        } else {
            fingerprintButton.setVisibility(View.GONE);
        }
        patternButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SecurityOptionsActivity.start(getApplicationContext(), "pattern");
                mPreferenceUtils.storeFirstLogin(false);
                finish();
            }
        });

        Button cancelButton = findViewById(R.id.setup_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPreferenceUtils.storeFirstLogin(false);
                finish();
            }
        });

    }

    private void hideLoginMethods() {
        // Started without login methods: keep every method visible
        if (mLoginMethods == null) {
            return;
        }
        if (!mLoginMethods.isFingerprintVisible()) {
            fingerprintButton.setVisibility(View.GONE);
        }
        if (!mLoginMethods.isPinVisible()) {
            pinButton.setVisibility(View.GONE);
        }
        if (!mLoginMethods.isPatternVisible()) {
            patternButton.setVisibility(View.GONE);
        }
    }

    /**
     * Open security options for the selected method
     *
     * @param context    caller context
     * @param methodName method name passed to the activity
     */
    public static void start(final Context context, String methodName) {
        // Builds an intent for SecurityOptionsActivity, not for this activity, with the method
        // name stored under METHOD_EXTRA.
        Intent intent = new Intent(context, SecurityOptionsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(METHOD_EXTRA, methodName);
        intent.putExtras(bundle);
        // NEW_TASK lets a non-Activity context, such as the application context, start the
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void start(final Context context, LoginMethods loginMethods) {
        Intent intent = new Intent(context, SetupActivity.class);

        // LoginMethods is Parcelable, so it travels inside the intent and onCreate rebuilds it
        // through its CREATOR.
        intent.putExtra(LOGIN_METHODS, loginMethods);

        context.startActivity(intent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources for this activity load through the context that LocalizationHelper returns,
        // not the raw base context.
        super.attachBaseContext(LocalizationHelper.onAttach(newBase));
    }
}
