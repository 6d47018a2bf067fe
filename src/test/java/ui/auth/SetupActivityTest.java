/*
 * Tests the offer of login methods after a login. offer stores a logged-in state for a
 * jurisdiction and sets whether the device has a fingerprint sensor. It then calls
 * AuthReceiver.tryShowSetup and builds the SetupActivity started, or returns null when none was
 * started. The tests check which buttons are visible in each case, where each button leads, that
 * every exit clears the first-login flag, and the fingerprint dialog path. setUp starts the main
 * activity and clears its started intents, so only intents caused by the test are read.
 */
package ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.security.LoginMethodsSupport.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.valtero.R;

import domain.userState.UserState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import receivers.AuthReceiver;
import standin.IdentityServer;
import ui.GameWrapperApplication;
import ui.main.MainActivity;
import ui.security.LoginMethodsSupport;
import ui.security.SecurityOptionsActivity;
import ui.security.fragments.SecurityFingerprintFragment;
import util.PreferenceUtils;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    private IdentityServer server;
    private PreferenceUtils preferences;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = LoginMethodsSupport.signedIn("international");
        preferences = GameWrapperApplication.getApplicationComponent().providePreferenceUtils();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clearNextStartedActivities();
    }

    @After
    public void tearDown() throws Exception {
        LoginMethodsSupport.signOff(server);
    }

    @Test
    public void offerShowsTheMethodsOfTheJurisdictionAndHardware() {
        // Spain without a sensor gets no offer. In the cases below, PIN is always shown.
        // Fingerprint appears only with a sensor in Italy and international, not in Denmark, and
        // pattern appears only for international.
        assertNull(offer("spain", false));
        assertOffered(offer("denmark", true), true, false, false);
        assertOffered(offer("italy", true), true, true, false);
        assertOffered(offer("sweden", false), true, false, false);
        assertOffered(offer("international", false), true, false, true);
        assertOffered(offer("international", true), true, true, true);
    }

    @Test
    public void aChoiceOpensItsSetUpAndEveryExitClearsTheFirstLogin() {
        // buttons and opens are matched by index. A null entry means that button starts no
        // activity.
        int[] buttons = {R.id.setup_pin_button, R.id.setup_fingerprint_button, R.id.setup_pattern_button,
                R.id.setup_cancel_button, R.id.close_button};
        String[] opens = {"pin", "fingerprint", "pattern", null, null};
        for (int i = 0; i < buttons.length; i++) {
            // The first-login flag is set again for each button, so every exit is shown to clear
            // it.
            preferences.storeFirstLogin(true);
            SetupActivity setup = offer("international", true);
            setup.findViewById(buttons[i]).performClick();

            assertFalse(preferences.isFirstLogin());
            assertTrue(setup.isFinishing());
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (opens[i] == null) {
                assertNull(next);
            } else {
                assertEquals(SecurityOptionsActivity.class.getName(), next.getComponent().getClassName());
                assertEquals(opens[i], next.getStringExtra("methodExtra"));
            }
        }
    }

    @Test
    public void fingerprintDialogOkOpensTheFingerprintSetUp() {
        LoginMethodsSupport.fingerprintDevice();
        // With a sensor present, this path opens an alert dialog instead of the setup screen. Its
        // positive button starts the security options with the fingerprint method.
        AuthReceiver.tryShowSetup(app());
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals("fingerprint", next.getStringExtra("methodExtra"));
        SecurityOptionsActivity options = Robolectric.buildActivity(SecurityOptionsActivity.class, next).setup().get();
        // The security options show the fingerprint fragment in their frame.
        assertTrue(options.getSupportFragmentManager().findFragmentById(R.id.frameLayoutSecurity)
                instanceof SecurityFingerprintFragment);
    }

    /** After the first login in this jurisdiction, on a device with or without a sensor: the offer shown, or null. */
    private SetupActivity offer(String jurisdiction, boolean sensor) {
        // The state is logged in, with account 42, the support SSOID, the given jurisdiction and
        // the username "user".
        preferences.storeUserState(new UserState(true, 42L, LoginMethodsSupport.SSOID, jurisdiction, "user"));
        ShadowFingerprintManager manager = Shadow.extract(app().getSystemService(FingerprintManager.class));
        manager.setIsHardwareDetected(sensor);
        AuthReceiver.tryShowSetup(app());
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        // No started intent means the jurisdiction and hardware produced no offer.
        if (next == null) {
            return null;
        }
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SetupActivity.class, next).setup().get();
    }

    /**
     * A button counts as offered only when it is VISIBLE, so INVISIBLE and GONE both count as not
     * offered.
     */
    private static void assertOffered(SetupActivity setup, boolean pin, boolean fingerprint, boolean pattern) {
        assertEquals(pin, setup.findViewById(R.id.setup_pin_button).getVisibility() == View.VISIBLE);
        assertEquals(fingerprint, setup.findViewById(R.id.setup_fingerprint_button).getVisibility() == View.VISIBLE);
        assertEquals(pattern, setup.findViewById(R.id.setup_pattern_button).getVisibility() == View.VISIBLE);
    }
}
