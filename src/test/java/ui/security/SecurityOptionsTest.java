/*
 * Runs SecurityOptionsActivity through turning PIN, pattern and fingerprint login on, and turning
 * PIN off. setUp signs a user in through LoginMethodsSupport and starts the identity server.
 * Answers come back on okhttp threads, so tests wait with idleUntil for the success fragment or
 * for the activity to finish. assertSentAndShown checks a successful turn-on. It expects
 * SecureDataset to hold "<method>Udi" and "<method>Hash", the hash to equal
 * HashUtils.generateAndHashPIN of the secret and that UDI, and the server to hold the same hash.
 * Flags such as "pinLogin" in the "SSOID" preferences mark a method as on, and the failure tests
 * check that the flag is absent.
 */
package ui.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.security.LoginMethodsSupport.app;
import static ui.security.LoginMethodsSupport.draw;
import static ui.security.LoginMethodsSupport.idleUntil;
import static ui.security.LoginMethodsSupport.ssoidPrefs;
import static ui.security.LoginMethodsSupport.tapPin;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtero.R;

import data.security.SecureDataset;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import standin.IdentityServer;
import ui.security.custom_views.pattern.PatternLockView;
import ui.security.fragments.SecuritySuccessFragment;
import util.HashUtils;

@RunWith(RobolectricTestRunner.class)
public class SecurityOptionsTest {

    /**
     * One server per test; tearDown stops it, and a test may stop it early to make requests fail.
     */
    private IdentityServer server;

    @Before
    public void setUp() throws Exception {
        // Stores a signed-in "international" user with session id SSOID and routes the app's
        // okhttp client to the server.
        server = LoginMethodsSupport.signedIn("international");
    }

    @After
    public void tearDown() throws IOException {
        LoginMethodsSupport.signOff(server);
    }

    @Test
    public void turnOnPinStoresUdiAndHashAndSendsThem() throws Exception {
        SecurityOptionsActivity activity = open("pin");
        View keypad = activity.findViewById(R.id.pinLockViewSecurity);
        // After the first entry the label asks for confirmation, and the second entry must equal
        // the first.
        tapPin(keypad, "1234");
        assertEquals(activity.getString(R.string.msg_enter_pin_confirm), text(activity, R.id.pinLockTextViewSecurity));
        tapPin(keypad, "1234");

        assertSentAndShown(activity, "pin", "1234");
        assertTrue(ssoidPrefs().getBoolean("pinLogin", false));
        // OK on the success screen finishes the activity.
        clickOk(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void differingPinsShowTheErrorAndStartAgain() throws Exception {
        SecurityOptionsActivity activity = open("pin");
        View keypad = activity.findViewById(R.id.pinLockViewSecurity);
        tapPin(keypad, "1234");
        // A mismatch shows the error and stores nothing, and entry starts over, so the next two
        // matching entries succeed.
        tapPin(keypad, "4321");
        assertEquals(activity.getString(R.string.msg_pin_does_not_match), text(activity, R.id.pinLockTextViewSecurity));
        assertFalse(ssoidPrefs().contains("pinLogin"));

        tapPin(keypad, "5678");
        tapPin(keypad, "5678");
        assertSentAndShown(activity, "pin", "5678");
    }

    @Test
    public void turnOffPinRemovesItHereAndOnTheService() throws Exception {
        // Runs the turn-on test first, so PIN is on locally and its hash is on the server.
        turnOnPinStoresUdiAndHashAndSendsThem();
        // The UDI is read now so the test can later check that the server no longer has a hash for
        // it.
        String udi = new SecureDataset(app()).getString("pinUdi", null);

        // as the web page's "security" action opens it: without a method
        SecurityOptionsActivity activity = Robolectric.buildActivity(SecurityOptionsActivity.class).setup().get();
        // The switch is found by its "PIN" label anywhere in the fragment container, and it starts
        // checked because pinLogin is set.
        SwitchCompat pinSwitch = findSwitch(activity.findViewById(R.id.frameLayoutSecurity), "PIN");
        assertTrue(pinSwitch.isChecked());
        pinSwitch.performClick();

        // Turning off goes through the server too, so the test waits for the success fragment
        // before checking.
        idleUntil(() -> current(activity) instanceof SecuritySuccessFragment);
        assertFalse(ssoidPrefs().contains("pinLogin"));
        assertNull(server.hashFor(udi));
        assertTrue(findText(current(activity).getView(),
                String.format(activity.getString(R.string.your_mobile_pin_has_been_turned_off), "PIN")));
    }

    @Test
    public void turnOnPatternDrawnTwiceTheSame() throws Exception {
        SecurityOptionsActivity activity = open("pattern");
        PatternLockView grid = activity.findViewById(R.id.patternLockViewSecurity);
        // Dots are numbered row * 3 + column, so "0143" runs top-left, top-middle, centre,
        // middle-left: four dots.
        draw(grid, "0143");
        assertEquals(activity.getString(R.string.confirm_pattern), text(activity, R.id.patternLockTextViewSecurity));
        draw(grid, "0143");

        assertSentAndShown(activity, "pattern", "0143");
        assertTrue(ssoidPrefs().getBoolean("patternLogin", false));
    }

    @Test
    public void shortCommonOrDifferingPatternsShowTheirErrors() throws Exception {
        SecurityOptionsActivity activity = open("pattern");
        PatternLockView grid = activity.findViewById(R.id.patternLockViewSecurity);
        // Three dots is too short; the message is formatted with "4", the fewest dots accepted.
        draw(grid, "014");
        assertEquals(String.format(activity.getString(R.string.pattern_short_error), "4"),
                text(activity, R.id.patternLockTextViewSecurity));
        // Five dots is long enough, yet this pattern gets the insecure message, so length alone
        // does not pass.
        draw(grid, "01258");
        assertEquals(activity.getString(R.string.pattern_insecure), text(activity, R.id.patternLockTextViewSecurity));
        // A valid pattern followed by a different one gives the mismatch error, and no flag is
        // set.
        draw(grid, "0143");
        draw(grid, "0145");
        assertEquals(activity.getString(R.string.patterns_dont_match), text(activity, R.id.patternLockTextViewSecurity));
        assertFalse(ssoidPrefs().contains("patternLogin"));
    }

    @Test
    public void turnOnFingerprintAfterAFailedScan() throws Exception {
        // Grants the permission, declares the sensor with one enrolled finger, and secures the
        // lock screen, so the fingerprint option can start a scan.
        LoginMethodsSupport.fingerprintDevice();
        SecurityOptionsActivity activity = open("fingerprint");
        ShadowFingerprintManager sensor = Shadow.extract(activity.getSystemService(FingerprintManager.class));

        // A failed scan shows the failure message but the scan stays pending, so the next success
        // is still delivered.
        sensor.authenticationFails();
        assertTrue(findText(current(activity).getView(), activity.getString(R.string.auth_failed)));
        sensor.authenticationSucceeds();

        // On success a 16-character secret is stored under FINGERPRINT_PIN_ALIAS and serves as the
        // value hashed with the UDI.
        String secret = new SecureDataset(app()).getString(SecureDataset.FINGERPRINT_PIN_ALIAS, null);
        assertEquals(16, secret.length());
        assertSentAndShown(activity, "fingerprint", secret);
    }

    @Test
    public void fingerprintLockoutShowsTheErrorAndSendsNothing() throws Exception {
        LoginMethodsSupport.fingerprintDevice();
        SecurityOptionsActivity activity = open("fingerprint");
        // The callback passed when the scan started is taken from the shadow so that an error can
        // be delivered to it directly.
        FingerprintManager.AuthenticationCallback scan =
                ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        // A lockout shows the error's own text and stores no fingerprint flag.
        scan.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(findText(current(activity).getView(), "Too many attempts"));
        assertFalse(ssoidPrefs().contains("fingerprintLogin"));
    }

    @Test
    public void networkFailureClosesTheScreenWithoutTheMethod() throws Exception {
        // Stopped before the screen opens, so the request after the second PIN entry fails.
        server.stop();
        SecurityOptionsActivity activity = open("pin");
        View keypad = activity.findViewById(R.id.pinLockViewSecurity);
        tapPin(keypad, "1234");
        tapPin(keypad, "1234");

        idleUntil(activity::isFinishing);
        assertFalse(ssoidPrefs().contains("pinLogin"));
    }

    @Test
    public void refusalByTheServiceClosesTheScreenWithoutTheMethod() throws Exception {
        // The server has a session only for SSOID, so this id is refused.
        ssoidPrefs().edit().putString("SSOID", "expired-session").commit();
        SecurityOptionsActivity activity = open("pattern");
        PatternLockView grid = activity.findViewById(R.id.patternLockViewSecurity);
        draw(grid, "0143");
        draw(grid, "0143");

        idleUntil(activity::isFinishing);
        assertFalse(ssoidPrefs().contains("patternLogin"));
    }

    /** The set up as the setup offer opens it: SecurityOptionsActivity.start with the method. */
    private static SecurityOptionsActivity open(String method) {
        // start only launches an intent; the test takes that intent and builds the activity from
        // it, so the activity sees what start put in.
        SecurityOptionsActivity.start(app(), method);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return Robolectric.buildActivity(SecurityOptionsActivity.class, intent).setup().get();
    }

    /** The UDI and hash are kept, the service got the same pair, and the success screen shows. */
    private void assertSentAndShown(SecurityOptionsActivity activity, String method, String secret) throws Exception {
        idleUntil(() -> current(activity) instanceof SecuritySuccessFragment);
        SecureDataset dataset = new SecureDataset(app());
        String udi = dataset.getString(method + "Udi", null);
        String hash = dataset.getString(method + "Hash", null);
        assertNotNull(udi);
        // The expected hash is recomputed from the plain secret and the stored UDI.
        assertEquals(HashUtils.generateAndHashPIN(secret, udi), hash);
        assertEquals(hash, server.hashFor(udi));
        // The message names "PIN" for the PIN method and the raw method name otherwise.
        assertTrue(findText(current(activity).getView(), String.format(
                activity.getString(R.string.your_mobile_pin_has_been_activated), method.equals("pin") ? "PIN" : method)));
    }

    private static Fragment current(SecurityOptionsActivity activity) {
        // The fragment currently shown in the security container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameLayoutSecurity);
    }

    private static String text(SecurityOptionsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void clickOk(SecurityOptionsActivity activity) {
        findButton(current(activity).getView(), activity.getString(R.string.ok)).performClick();
    }

    /**
     * Searches depth-first for the first TextView whose text equals the label exactly, and returns
     * null if there is none. Buttons and switches are TextViews, so the same search serves
     * clickOk, findText and findSwitch.
     */
    private static View findButton(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findButton(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean findText(View view, String text) {
        return findButton(view, text) != null;
    }

    private static SwitchCompat findSwitch(View view, String label) {
        // The cast fails if the view with that label is not a switch.
        return (SwitchCompat) findButton(view, label);
    }
}
