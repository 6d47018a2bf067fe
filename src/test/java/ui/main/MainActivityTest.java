/*
 * Checks what starting MainActivity does under Robolectric. It shows the splash, loads the
 * configured content URL into its WebView with five JavaScript bridges, sets wrapper cookies, logs
 * out a chat session left without a stored session, and turns a saved session token into cookies.
 * start builds and sets up the activity, then idles the main looper so posted work finishes before
 * assertions. webViewOf reads the private WebView by reflection.
 */
package ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.AnswersEvent;

import domain.jurisdiction.JurisdictionIdentifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import ui.GameWrapperApplication;
import ui.live_person.EvdeDexHandler;
import util.Configuration;
import util.PreferenceUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsSplashAndLoadsContentWithBridgesAndCookies() throws Exception {
        PreferenceUtils preferences = GameWrapperApplication.getApplicationComponent().providePreferenceUtils();
        // With the first-launch flag true, the first start logs an appInstallFirstLaunch event;
        // the count taken before it is the baseline for the last check.
        preferences.storeFirstLaunch(true);
        // An initialized SDK plus a stale ssoid with no stored session; after start both must be
        // cleared.
        EvdeDexHandler.INSTANCE.setSDKInitialized(true);
        EvdeDexHandler.INSTANCE.setSsoidCookie("stale");
        int firstLaunches = countFirstLaunchEvents();

        MainActivity activity = start();

        assertNotNull(activity.findViewById(com.valtero.R.id.logoSplash));
        ShadowWebView webView = shadowOf(webViewOf(activity));
        String contentUrl = Configuration.Companion.getContentUrl();
        // The content URL must be built on the domain for the current jurisdiction.
        assertTrue(contentUrl.contains(preferences.getDomainUrl(JurisdictionIdentifier.jurisdiction())));
        assertEquals(contentUrl, webView.getLastLoadedUrl());
        for (String bridge : new String[]{"BFMarketing", "GAW", "notif", "PPBStatusBar", "BFWrapper"}) {
            assertNotNull(bridge, webView.getJavascriptInterface(bridge));
        }
        String cookies = CookieManager.getInstance().getCookie(contentUrl);
        assertTrue(cookies, cookies.contains("wrapper=Android") && cookies.contains("car=y"));
        // no session: the chat SDK was logged out
        assertFalse(EvdeDexHandler.INSTANCE.isSDKInitialized());
        assertNull(EvdeDexHandler.INSTANCE.getSsoidCookie());

        // A second start must not log another first-launch event, so across both starts the count
        // rises by exactly one.
        start();
        assertEquals(firstLaunches + 1, countFirstLaunchEvents());
    }

    @Test
    public void startWithStoredSessionSetsSessionCookiesOnTheDomain() {
        // The session token is saved under the SSOID preferences file and key before the activity
        // starts; start must turn it into ssoid and loggedIn cookies on the jurisdiction's domain.
        GameWrapperApplication.getApplicationComponent().provideContext()
                .getSharedPreferences("SSOID", Context.MODE_PRIVATE).edit().putString("SSOID", "token-42").commit();

        start();

        PreferenceUtils preferences = GameWrapperApplication.getApplicationComponent().providePreferenceUtils();
        String cookies = CookieManager.getInstance().getCookie(preferences.getDomainUrl(JurisdictionIdentifier.jurisdiction()));
        assertTrue(cookies, cookies.contains("ssoid=token-42") && cookies.contains("loggedIn=true"));
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work the activity posted during setup before the caller asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static WebView webViewOf(MainActivity activity) throws Exception {
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField("webview");
        field.setAccessible(true);
        return (WebView) field.get(activity);
    }

    private static int countFirstLaunchEvents() {
        int count = 0;
        // Counts by name across every event Answers has logged in this process, so callers compare
        // against a baseline rather than zero.
        for (AnswersEvent event : Answers.getInstance().getLoggedEvents()) {
            if ("appInstallFirstLaunch".equals(event.getName())) {
                count++;
            }
        }
        return count;
    }
}
