/*
 * Checks two ends of the attribution flow under Robolectric. The first test re-runs the
 * application's onCreate and reads the captured log to see that AppsFlyer tracking starts. The
 * second passes install conversion data to a ConversionListener and checks that it ends as cookies
 * in the web view's cookie store, under the domain for the current jurisdiction. It also checks
 * that the component hands back the very map it received, and that a second batch cannot overwrite
 * the first once the pid cookie exists.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import analytics.apps_flyer.AppsFlyerCookies;
import analytics.apps_flyer.ConversionListener;

import android.webkit.CookieManager;

import com.appsflyer.AFLogger;
import com.appsflyer.AppsFlyerLib;

import domain.jurisdiction.JurisdictionIdentifier;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import ui.GameWrapperApplication;
import ui.main.MainActivity;
import ui.main.MainScreenTest;
import ui.webview.GameWrapperWebView;
import util.CookiesUtils;
import util.PreferenceUtils;

/** AppsFlyer's conversion data, handed to the listener the web view registers, becomes cookies. */
@RunWith(RobolectricTestRunner.class)
public class AppsFlyerConversionTest {

    @Test
    public void applicationStartsTrackingWithTheBuildsKey() {
        // AppsFlyer logs nothing unless asked: the application starts again with its log on
        AppsFlyerLib.getInstance().setLogLevel(AFLogger.LogLevel.VERBOSE);
        RuntimeEnvironment.getApplication().onCreate();
        // Back to no logging once onCreate has run, so later tests run without AppsFlyer's log.
        AppsFlyerLib.getInstance().setLogLevel(AFLogger.LogLevel.NONE);
        StringBuilder logged = new StringBuilder();
        // Joins every captured message, one per line, so one string can be searched and shown when
        // an assertion fails.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged.append(item.msg).append('\n');
        }
        assertTrue(logged.toString(), logged.indexOf("Starting AppsFlyer Tracking") >= 0);
        // the build's key is empty: AppsFlyer says so and does not track
        assertTrue(logged.toString(), logged.indexOf("You must provide AppsFlyer Dev-Key") >= 0);
    }

    @Test
    public void nonOrganicConversionDataBecomesAttributionCookiesOnce() throws Exception {
        // The hosts the app loads are served by a local MockWebServer, shut down at the end.
        MockWebServer hosts = MainScreenTest.routeHostsToStandIn();
        MainActivity activity = MainScreenTest.start();
        GameWrapperWebView webView = (GameWrapperWebView) MainScreenTest.webView(activity);
        CookiesUtils cookies = GameWrapperApplication.getApplicationComponent().provideCookieUtils(webView);
        ConversionListener listener = new ConversionListener(cookies, new AppsFlyerCookies(webView));
        PreferenceUtils preferences = GameWrapperApplication.getApplicationComponent().providePreferenceUtils();
        // The cookies are read back under the domain the app uses for its current domain and
        // jurisdiction.
        String domain = JurisdictionIdentifier.domainFor(preferences.getCurrentDomain(), JurisdictionIdentifier.jurisdiction());

        Map<String, String> data = new HashMap<>();
        data.put("af_status", "Non-organic");
        data.put("media_source", "partnerx");
        data.put("bid", "b7");
        data.put("rfr", "r1");
        data.put("sid", "s2");
        data.put("promotionCode", "WELCOME");
        // pid comes from media_source, PI and rfr come from rfr, and pi is "partner" plus rfr. spi
        // and UI come from promotionCode. sid shows up only inside TrackingTags, which chains pid,
        // bid, rfr, sid and promotionCode as key=value& pairs.
        listener.onInstallConversionDataLoaded(data);

        String set = CookieManager.getInstance().getCookie(domain);
        for (String cookie : new String[]{"pid=partnerx", "bid=b7", "PI=r1", "pi=partnerr1", "rfr=r1", "spi=WELCOME", "UI=WELCOME",
                "TrackingTags=pid=partnerx&bid=b7&rfr=r1&sid=s2&promotionCode=WELCOME&"}) {
            // The cookie header reads like "pid=partnerx; bid=b7"; padding it to " pid=partnerx;
            // bid=b7;" lets each expected pair match only as a whole entry, never as the tail of a
            // longer name or the start of a longer value.
            assertTrue(set, (" " + set + ";").contains(" " + cookie + ";"));
        }
        // Same instance, not an equal copy: the map given to the listener is the one the component
        // returns.
        assertSame(data, GameWrapperApplication.getApplicationComponent().provideAppsFlyerConversionData());

        // the pid cookie is there: later conversion data writes nothing
        Map<String, String> later = new HashMap<>(data);
        later.put("media_source", "other");
        // Only media_source changes, so pid still reading partnerx shows the second batch was
        // ignored.
        listener.onInstallConversionDataLoaded(later);
        assertEquals("partnerx", cookies.getCookie("pid"));
        MainScreenTest.destroyStarted();
        hosts.shutdown();
    }
}
