/*
 * Checks how URLs reached from the main screen's WebView turn into actions. setUp routes the hosts
 * to a MockWebServer, starts MainActivity and processes the configuration. It then takes the
 * WebViewClient the shadow WebView holds and computes the domain for the current jurisdiction.
 * LoginCallback calls are recorded in order. Each test calls shouldOverrideUrlLoading directly:
 * true means the client handled the URL itself and false means the WebView loads it. Any intent
 * the handling started is read from the activity's shadow.
 */
package ui.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import domain.jurisdiction.JurisdictionIdentifier;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ui.GameWrapperApplication;
import ui.auth.AuthActivity;
import ui.main.MainActivity;
import ui.main.MainScreenTest;
import ui.security.SecurityOptionsActivity;
import util.ConfigurationService;
import util.PreferenceUtils;

/**
 * The configuration's UrlActions, each reached by a page navigation and routed by
 * WebNavigationManager and CustomWebViewClient to its result.
 */
@RunWith(RobolectricTestRunner.class)
public class WebActionsTest {

    private MockWebServer hosts;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;
    private ShadowActivity screen;
    private String domain;
    /**
     * Names of the LoginCallback methods called, in call order.
     */
    private final List<String> callbacks = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        hosts = MainScreenTest.routeHostsToStandIn();
        activity = MainScreenTest.start();
        // the configuration (bundled plist) is processed as after a location fix
        ConfigurationService.Companion.fetchDataOnContext(true, () -> { });
        // Runs the posted configuration work, so the actions are in place before the client is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        webView = MainScreenTest.webView(activity);
        client = shadowOf(webView).getWebViewClient();
        screen = shadowOf(activity);
        PreferenceUtils preferences = GameWrapperApplication.getApplicationComponent().providePreferenceUtils();
        // The jurisdiction's domain, which the test URLs use so they match the configured actions.
        domain = JurisdictionIdentifier.domainFor(preferences.getCurrentDomain(), JurisdictionIdentifier.jurisdiction());
        activity.mCustomWebViewClient.setLoginCallback(new CustomWebViewClient.LoginCallback() {
            @Override public void invalidPin() { callbacks.add("invalidPin"); }
            @Override public void deletePin() { callbacks.add("deletePin"); }
            @Override public void expiredPin() { callbacks.add("expiredPin"); }
            @Override public void finishAuthActivity() { callbacks.add("finish"); }
        });
        // Drains intents queued during start, so started() sees only the intents caused by the
        // test's own navigation.
        while (screen.getNextStartedActivity() != null) {
            // intents of the start are not the ones looked at here
        }
    }

    @After
    public void tearDown() throws Exception {
        MainScreenTest.destroyStarted();
        hosts.shutdown();
    }

    /**
     * True when the client handled the URL itself, false when the WebView should load it.
     */
    private boolean navigate(String url) {
        return client.shouldOverrideUrlLoading(webView, url);
    }

    /**
     * Takes the next started intent, or null if none is left.
     */
    private Intent started() {
        return screen.getNextStartedActivity();
    }

    @Test
    public void screenActionsOpenSecurityAndNativeLogin() {
        // The security-settings page is handled by starting SecurityOptionsActivity instead of
        // loading.
        assertTrue(navigate("https://vegas." + domain + "/account/security-settings"));
        assertEquals(SecurityOptionsActivity.class.getName(), started().getComponent().getClassName());

        // native login only when an auth option is on
        assertFalse(navigate("https://identitysso." + domain + "/view/login?product=vegas"));
        assertNull(started());
        // With pinLogin set, the same login URL starts AuthActivity and is stored as the redirect
        // URL.
        activity.getSharedPreferences("SSOID", Context.MODE_PRIVATE).edit().putBoolean("pinLogin", true).commit();
        String login = "https://identitysso." + domain + "/view/login?product=vegas";
        assertTrue(navigate(login));
        assertEquals(AuthActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(login, GameWrapperApplication.getApplicationComponent().providePreferenceUtils().getRedirectUrl());
        // an error page is the web's own login page
        assertFalse(navigate(login + "&error=1"));
        assertNull(started());
    }

    @Test
    public void theNextPageClosesTheNativeLoginOnce() {
        activity.getSharedPreferences("SSOID", Context.MODE_PRIVATE).edit().putBoolean("pinLogin", true).commit();
        assertTrue(navigate("https://identitysso." + domain + "/view/login?product=vegas"));
        // Only the first page after native login calls finishAuthActivity, so the list holds a
        // single "finish".
        assertFalse(navigate("https://vegas." + domain + "/lobby"));
        assertFalse(navigate("https://vegas." + domain + "/lobby"));
        assertEquals(java.util.Collections.singletonList("finish"), callbacks);
    }

    @Test
    public void pinActionsCallTheLoginCallback() {
        String sso = "https://identitysso." + domain + "/view/";
        // loginsuccess is left to the WebView, yet it records "finish", which is why the list
        // starts with it.
        assertFalse(navigate(sso + "loginsuccess"));
        assertTrue(navigate(sso + "pin/invalid"));
        assertTrue(navigate(sso + "pin/deleted"));
        assertTrue(navigate(sso + "pin/expired"));
        assertEquals(java.util.Arrays.asList("finish", "invalidPin", "deletePin", "expiredPin"), callbacks);
    }

    @Test
    public void chromeActionsOpenCustomTabs() throws Exception {
        // An outside link opens in a Custom Tab, so the started intent carries the URL.
        assertTrue(navigate("https://news.example.org/story"));
        assertEquals("https://news.example.org/story", started().getDataString());

        String document = "https://news.example.org/terms.pdf";
        assertTrue(navigate(document));
        // A .pdf link is wrapped in the Google Docs viewer URL, with the link UTF-8 encoded as the
        // url parameter.
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + java.net.URLEncoder.encode(document, "UTF-8"),
                started().getDataString());
        // a link without a path, as a mail link routed to this action, is no document
        assertTrue(activity.mCustomWebViewClient.performWebAction("mailto:help@example.org", "openDocumentInChromeCustomTab"));
        // Calling the action by name with a link that has no path opens the link as it is,
        // unwrapped.
        assertEquals("mailto:help@example.org", started().getDataString());

        // With SSOID set, the promotion URL is sent through the assets sso page, with the target
        // encoded as return and the token after '#'.
        activity.getSharedPreferences("SSOID", Context.MODE_PRIVATE).edit().putString("SSOID", "tok-1").commit();
        assertTrue(navigate("https://promotions." + domain + "/offer"));
        assertEquals("https://assets." + domain + "/pp-games-native/sso/?return="
                + java.net.URLEncoder.encode("https://promotions." + domain + "/offer", "UTF-8") + "#tok-1", started().getDataString());
    }

    @Test
    public void otherActionsHelpWithRefererAndPreviewLoadsNormally() {
        String page = "https://vegas." + domain + "/lobby";
        // canHandleAction takes the target and the current page; help opened from a page on the
        // domain loads in this WebView with a Referer header.
        assertTrue(activity.mCustomWebViewClient.canHandleAction("https://help." + domain + "/faq", page));
        assertEquals("https://help." + domain + "/faq", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getLastAdditionalHttpHeaders().containsKey("Referer"));
        // help opened from elsewhere has no action: it loads normally
        assertFalse(activity.mCustomWebViewClient.canHandleAction("https://help." + domain + "/faq", "https://other.example.org/"));

        // Game and lobby pages load normally and start nothing.
        assertFalse(navigate("https://games.bfcdl.example.net/slot/index.html"));
        assertFalse(navigate(page));
        assertNull(started());
    }

    @Test
    public void deeplinkActionsSendIntents() {
        assertTrue(navigate("intent://open#Intent;scheme=sister;package=com.example.sister;end"));
        assertEquals("market://details?id=com.example.sister", started().getDataString());

        assertTrue(navigate("mailto:help@example.org"));
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.org", mail.getDataString());

        // The link becomes an https address with the same two parameters, redirect first and then
        // autostarttoken.
        assertTrue(navigate("bankid:///?autostarttoken=abc&redirect=null"));
        assertEquals("https://app.bankid.com/?redirect=null&autostarttoken=abc", started().getDataString());

        // A bare address without a scheme becomes ACTION_SEND with the address in EXTRA_EMAIL.
        assertTrue(navigate("someone@example.org"));
        Intent send = started();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("someone@example.org", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
