/*
 * Checks the cross-sell list from two sources. The first test serves a JSON map through the assets
 * host, starts the main activity, waits for the stored list to be marked as coming from the
 * server, and then checks sideload lookups and the GAW bridge's openApp. The second test starts a
 * remote load with nothing put on the host. It checks that no jurisdictions get stored and that
 * the local datasource still answers from its bundled list. setUp clears the stored jurisdictions
 * before each test, and tearDown closes the host.
 */
package domain.xsell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.valtero.BuildConfig;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import lantevio.CookieResponseInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AssetsHost;
import ui.GameWrapperApplication;
import ui.main.MainActivity;
import util.PreferenceUtils;
import util.RemoteConfig;

@RunWith(RobolectricTestRunner.class)
public class XSellTest {

    /**
     * The location on the assets host where the list is served, under the build's assets path.
     */
    private static final String PATH = "/" + BuildConfig.ASSETS_PATH + "/xsell.json";

    private AssetsHost host;
    private PreferenceUtils prefs;

    @Before
    public void setUp() throws Exception {
        host = RemoteConfig.host();
        prefs = GameWrapperApplication.getApplicationComponent().providePreferenceUtils();
        // Storing an empty list first means jurisdictions left by an earlier test cannot leak in.
        // The emptiness check in the second test depends on this.
        prefs.storeXsellJurisdictions(Collections.<XsellData>emptyList());
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void listFromTheAssetsHostAnswersSideloadUrlsAndOpenAppOpensTheStore() throws Exception {
        host.put(PATH, ("{\"com.example.poker-italy\": \"https://dl.example/poker-it.apk\","
                + " \"com.example.poker-international\": \"https://dl.example/poker.apk\"}").getBytes(StandardCharsets.UTF_8));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list arrives after the activity starts, so the test waits on the server flag rather
        // than for a fixed time.
        RemoteConfig.await(() -> prefs.isXSellFromServer());

        XSellLocalDatasource local = GameWrapperApplication.getApplicationComponent().provideXsell();
        // The stored jurisdictions are handed over explicitly, so the lookups below see what the
        // host served.
        local.setJurisdictions(prefs.getXsellJurisdictions());
        assertEquals("https://dl.example/poker-it.apk", local.getSideloadUrl("italy", "com.example.poker"));
        // Spain has no key of its own, so it gets the "-international" entry. Italy, by contrast,
        // matched its "-italy" key.
        assertEquals("https://dl.example/poker.apk", local.getSideloadUrl("spain", "com.example.poker"));
        try {
            // Bingo has no entry for any jurisdiction, so the lookup must throw. If it returns a
            // value instead, fail() ends the test.
            local.getSideloadUrl("italy", "com.example.bingo");
            fail();
        } catch (IllegalArgumentException expected) {
        }

        // a store build sends a package that is not installed to the store, not to the sideload url
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField("webview");
        // setAccessible lets the test read the activity's web view field, whatever its visibility.
        field.setAccessible(true);
        CookieResponseInterface gaw = (CookieResponseInterface) shadowOf((WebView) field.get(activity)).getJavascriptInterface("GAW");
        gaw.openApp("com.example.poker");
        // The main looper is idled so the activity start that openApp posts is recorded before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The expected data is the build's market deep URI with the package name appended.
        assertEquals(BuildConfig.MARKET_DEEP_URI + "com.example.poker",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void httpErrorLeavesTheBundledList() throws Exception {
        new XSellRemoteDatasource(prefs, GameWrapperApplication.getApplicationComponent().provideNetworkCalls()).load();
        // The test waits until the host has seen a request, then sleeps 200 ms and idles the main
        // looper. This gives the failed answer time to be handled before the assertions.
        RemoteConfig.await(() -> host.requestCount() > 0);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(prefs.getXsellJurisdictions().isEmpty());
        XSellLocalDatasource local = GameWrapperApplication.getApplicationComponent().provideXsell();
        // load() on a fresh local datasource falls back to the bundled list, which holds the Spain
        // sportsbook entry.
        local.load();
        assertEquals("https://downloads.example.com/android/sportsbook-spain.apk", local.getSideloadUrl("spain", "com.valtero.sportsbook"));
    }
}
