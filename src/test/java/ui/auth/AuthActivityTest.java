package ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.security.LoginMethodsSupport.app;
import static ui.security.LoginMethodsSupport.draw;
import static ui.security.LoginMethodsSupport.ssoidPrefs;
import static ui.security.LoginMethodsSupport.tapPin;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valtero.R;

import data.security.SecureDataset;

import domain.jurisdiction.JurisdictionIdentifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import standin.IdentityServer;
import ui.GameWrapperApplication;
import ui.main.MainActivity;
import ui.security.LoginMethodsSupport;
import util.ConfigurationParser;
import util.HashUtils;
import util.PreferenceUtils;
import util.UrlUtils;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AuthActivityTest.PostingWebView.class)
public class AuthActivityTest {

    /** The device's web view, which also keeps the last form posted with postUrl. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * The fields are static so the test can read them whichever web view posted. setUp resets
         * them to null.
         */
        static String postedUrl;
        static String postedBody;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            // The body is decoded with the platform's default charset.
            postedBody = new String(postData);
        }
    }

    private IdentityServer server;
    private PreferenceUtils preferences;
    private MainActivity main;
    private WebView webView;
    private String identity;
    private String startPage;
    private String loginUrl;

    @Before
    public void setUp() throws Exception {
        server = LoginMethodsSupport.signedIn("international");
        preferences = GameWrapperApplication.getApplicationComponent().providePreferenceUtils();
        PostingWebView.postedUrl = null;
        PostingWebView.postedBody = null;
        identity = UrlUtils.getIdentityDomainUrlForJurisdiction(JurisdictionIdentifier.getInstance());
        // The page the login returns to is the current server format filled with the
        // jurisdiction's domain, followed by "game/7".
        startPage = String.format(preferences.getCurrentServer(), JurisdictionIdentifier.domainFor(
                preferences.getCurrentDomain(), JurisdictionIdentifier.jurisdiction())) + "game/7";
        // page() gets only the part of this URL after the identity domain.
        loginUrl = identity + "view/login?url=" + UrlUtils.encodeUrl(startPage);
    }

    @After
    public void tearDown() throws Exception {
        LoginMethodsSupport.signOff(server);
    }

    @Test
    public void rightPinPostsThePinLoginAndLoginSuccessFinishes() throws Exception {
        String udi = enable("pin", null);
        AuthActivity auth = openLogin();

        tapPin(auth.findViewById(R.id.pinLockViewAuth), "2468");
        assertPinLogin("2468", udi);

        // The success page is not taken over by the app (false), yet the login screen has
        // finished.
        assertFalse(page("view/loginsuccess"));
        assertTrue(auth.isFinishing());
    }

    @Test
    public void wrongPinTellsTheAttemptsLeftAndTakesAnotherTry() throws Exception {
        String udi = enable("pin", null);
        AuthActivity auth = openLogin();
        tapPin(auth.findViewById(R.id.pinLockViewAuth), "1111");

        assertTrue(page("view/pin/invalid"));
        // After one wrong PIN, the toast reports 2 attempts left.
        assertEquals(auth.getString(R.string.invalid_pin_attempts_left, 2), ShadowToast.getTextOfLatestToast());
        assertFalse(auth.isFinishing());
        tapPin(auth.findViewById(R.id.pinLockViewAuth), "2468");
        assertPinLogin("2468", udi);
    }

    @Test
    public void deletedOrExpiredPinTurnsTheMethodOffAndFallsBackToTheWebLogin() throws Exception {
        // Both answers run in the same test against one main activity, because openLogin builds
        // that activity only once.
        for (String answer : new String[]{"view/pin/deleted", "view/pin/expired"}) {
            enable("pin", null);
            AuthActivity auth = openLogin();
            tapPin(auth.findViewById(R.id.pinLockViewAuth), "2468");

            assertTrue(page(answer));
            // The method's flag is removed from the SSOID preferences, not just set to false.
            assertFalse(ssoidPrefs().contains("pinLogin"));
            assertWebLogin(auth);
        }
    }

    @Test
    public void normalLoginFallsBackToTheWebLogin() throws Exception {
        enable("pin", null);
        AuthActivity auth = openLogin();
        auth.findViewById(R.id.authPinNormalLogIn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertWebLogin(auth);
        // Choosing the normal login leaves the PIN method switched on.
        assertTrue(ssoidPrefs().getBoolean("pinLogin", false));
    }

    @Test
    public void rightPatternPostsThePinLogin() throws Exception {
        String udi = enable("pattern", null);
        AuthActivity auth = openLogin();
        // The drawn pattern's string is hashed and posted just as a PIN would be.
        draw(auth.findViewById(R.id.patternLockViewAuth), "0143");
        assertPinLogin("0143", udi);
    }

    @Test
    public void fingerprintPostsThePinLoginAndLockoutFallsBack() throws Exception {
        LoginMethodsSupport.fingerprintDevice();
        // With fingerprint, the secret stored under the fingerprint alias is the credential that
        // gets posted.
        String udi = enable("fingerprint", "a1b2c3d4e5f60718");
        AuthActivity auth = openLogin();
        ShadowFingerprintManager sensor = Shadow.extract(app().getSystemService(FingerprintManager.class));
        sensor.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertPinLogin("a1b2c3d4e5f60718", udi);

        auth = openLogin();
        // The callback still waiting for a scan is read from the shadow's static field so it can
        // be handed a lockout error.
        FingerprintManager.AuthenticationCallback scan =
                ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        scan.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
        shadowOf(Looper.getMainLooper()).idle();
        assertWebLogin(auth);
    }

    /** The method as its set up leaves it: the flag, a UDI, and for fingerprint its secret. */
    private static String enable(String method, String fingerprintSecret) {
        // Writes what setting up a method leaves behind: its UDI in the secure dataset under
        // method + "Udi", and, for fingerprint, the secret under the fingerprint alias. It returns
        // the UDI so the expected hash can be computed from it.
        SecureDataset dataset = new SecureDataset(app());
        String udi = HashUtils.generateUDI(app());
        dataset.putString(method + "Udi", udi);
        if (fingerprintSecret != null) {
            dataset.putString(SecureDataset.FINGERPRINT_PIN_ALIAS, fingerprintSecret);
        }
        // commit() writes synchronously, so the flag is present before the login screen reads it.
        ssoidPrefs().edit().putBoolean(method + "Login", true).commit();
        return udi;
    }

    /** The web view meets the login page: the native login screen opens instead. */
    private AuthActivity openLogin() throws Exception {
        // JUnit makes a new test instance per test, so main is null at the start of every test.
        if (main == null) {
            // the bundled configuration, as the app loads it, holds the web page's actions
            ConfigurationParser.Companion.process(preferences.getCurrentConfiguration(), true, () -> { });
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            java.lang.reflect.Field field = MainActivity.class.getDeclaredField("webview");
            field.setAccessible(true);
            webView = (WebView) field.get(main);
        }
        // The bypass is reset before each login, so assertWebLogin's check shows that the fallback
        // set it.
        preferences.storePolicyBypass(false);
        assertTrue(page(loginUrl.substring(identity.length())));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return auth;
    }

    /** The identity page at this path is met by the web view; true when the app took it over. */
    private boolean page(String path) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // shouldOverrideUrlLoading returns true when the app takes the URL over instead of the web
        // view loading it.
        boolean handled = client.shouldOverrideUrlLoading(webView, identity + path);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    private void assertPinLogin(String credential, String udi) {
        assertEquals(UrlUtils.getApiUrl(JurisdictionIdentifier.getInstance()) + "pinlogin", PostingWebView.postedUrl);
        // The posted body is parsed as a query string by attaching it to a placeholder URL.
        Uri form = Uri.parse("http://form/?" + PostingWebView.postedBody);
        assertEquals(HashUtils.generateAndHashPIN(credential, udi), form.getQueryParameter("pin"));
        assertEquals(udi, form.getQueryParameter("pinToken"));
        assertEquals(startPage, form.getQueryParameter("url"));
        // The product value ends with the current jurisdiction.
        assertTrue(form.getQueryParameter("product").endsWith(JurisdictionIdentifier.jurisdiction()));
    }

    private void assertWebLogin(AuthActivity auth) {
        assertTrue(auth.isFinishing());
        assertTrue(preferences.isPolicyBypass());
        assertEquals(loginUrl, shadowOf(webView).getLastLoadedUrl());
    }
}
