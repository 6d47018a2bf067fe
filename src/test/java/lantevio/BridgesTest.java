package lantevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import analytics.AnalyticsJavascriptInterface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;
import android.webkit.WebView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.AnswersEvent;

import domain.jurisdiction.JurisdictionIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import ui.GameWrapperApplication;
import ui.live_person.EvdeDexHandler;
import ui.main.MainActivity;
import ui.main.MainScreenTest;
import util.PreferenceUtils;

/**
 * The JavaScript bridges of the web view, called as the page calls them, and the WebApi
 * broadcasts that call back into the page.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgesTest {

    private MockWebServer hosts;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;
    private PreferenceUtils preferences;

    @Before
    public void setUp() throws Exception {
        hosts = MainScreenTest.routeHostsToStandIn();
        activity = MainScreenTest.start();
        webView = MainScreenTest.webView(activity);
        web = shadowOf(webView);
        preferences = GameWrapperApplication.getApplicationComponent().providePreferenceUtils();
        // Each call pops one started intent, so the loop ends when the queue is empty.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // intents of the start are not the ones looked at here
        }
        // Draining stops at the first 200 ms in which no request arrives.
        while (hosts.takeRequest(200, TimeUnit.MILLISECONDS) != null) {
            // nor are the requests of the start
        }
    }

    @After
    public void tearDown() throws Exception {
        MainScreenTest.destroyStarted();
        hosts.shutdown();
    }

    @Test
    public void userStateChangedLogsInOnceThenLogsOut() throws Exception {
        CookieResponseInterface gaw = (CookieResponseInterface) web.getJavascriptInterface("GAW");
        // not the first login: the setup offer is left out here (see the report of issue 8)
        preferences.storeFirstLogin(false);
        final List<Intent> sso = new ArrayList<>();
        // The receiver requires senders to hold the SSO permission. It collects every
        // token-changed broadcast into sso.
        activity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sso.add(intent);
            }
        }, new IntentFilter("com.paddypower.release.action.TOKEN_CHANGED"), com.valtero.Manifest.permission.SSO, null);
        // Answers events pile up across tests, so the login count is measured against the value
        // taken here.
        int logins = count("login");
        String jurisdiction = JurisdictionIdentifier.jurisdiction();

        gaw.userStateChanged(true, 42L, "tok-9", jurisdiction, "player", "en");
        // The same logged-in state is sent twice. The asserts below expect one SSO broadcast and
        // one extra login event, so the repeated call must not fire either again.
        gaw.userStateChanged(true, 42L, "tok-9", jurisdiction, "player", "en");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("tok-9", preferences.getSessionToken());
        assertEquals("player", GameWrapperApplication.getApplicationComponent().provideUser().getUsername());
        assertEquals(42L, preferences.getAccountId());
        assertEquals(1, sso.size());
        assertEquals("tok-9", sso.get(0).getStringExtra("EXTRA_SESSION_TOKEN"));
        assertEquals(logins + 1, count("login"));
        assertEquals("tok-9", EvdeDexHandler.INSTANCE.getSsoidCookie());
        // the push token is linked to the account at the subscription service
        RecordedRequest link = hosts.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(link);
        assertTrue(link.getRequestLine(), link.getRequestLine().startsWith("CONNECT push-subscription."));

        // The SDK is marked initialised first, so that logging out visibly resets it.
        EvdeDexHandler.INSTANCE.setSDKInitialized(true);
        gaw.userStateChanged(false);
        shadowOf(Looper.getMainLooper()).idle();
        // Logging out leaves an empty token, not null, and adds no login event.
        assertEquals("", preferences.getSessionToken());
        assertFalse(GameWrapperApplication.getApplicationComponent().provideUser().isLoggedIn());
        assertNull(EvdeDexHandler.INSTANCE.getSsoidCookie());
        assertFalse(EvdeDexHandler.INSTANCE.isSDKInitialized());
        assertEquals(logins + 1, count("login"));
    }

    @Test
    public void installedAppsAndOpenAppAnswerWithWhatIsOnTheDevice() {
        CookieResponseInterface gaw = (CookieResponseInterface) web.getJavascriptInterface("GAW");
        PackageInfo sister = new PackageInfo();
        sister.packageName = "com.example.sister";
        // The sister package is both installed and given a launcher activity, so it counts as
        // installed and can be opened. The absent package has neither.
        shadowOf(activity.getPackageManager()).installPackage(sister);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.sister");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launch, resolveInfo("com.example.sister"));

        // The callback name comes first, then the packages. The answer calls it with an array of
        // only the installed packages, followed by true.
        gaw.installedApps("window.onApps", "com.example.sister", "com.example.absent");
        assertEquals("window.onApps([\"com.example.sister\"],true);", web.getLastEvaluatedJavascript());

        gaw.openApp("com.example.sister");
        assertEquals("com.example.sister", shadowOf(activity).getNextStartedActivity().getPackage());
        // not installed, market build: the store page
        gaw.openApp("com.example.absent");
        assertEquals("market://details?id=com.example.absent", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void marketingNotifAndStatusBarBridges() {
        AnalyticsJavascriptInterface marketing = (AnalyticsJavascriptInterface) web.getJavascriptInterface("BFMarketing");
        // Events logged before this point are counted so the new ones can be indexed from that
        // offset.
        int before = Answers.getInstance().getLoggedEvents().size();
        marketing.trackRegistrationEvent("player", "p@example.org", "omni", "EUR", "IE");
        marketing.trackDepositEvent(10.5, "card", "EUR", "player", "p@example.org", "omni", "IE");
        marketing.trackFirstDepositEvent(20, "card", "GBP", "player", "p@example.org", "omni", "IE");
        List<AnswersEvent> events = Answers.getInstance().getLoggedEvents();
        assertEquals(before + 3, events.size());
        assertEquals("signUp", events.get(before).getName());
        AnswersEvent deposit = events.get(before + 1);
        // The amount 10.5 is stored as a BigDecimal under itemPrice. The first deposit call passes
        // it as a double, the second passes 20 as an int.
        assertEquals(new java.math.BigDecimal("10.5"), deposit.getAttributes().get("itemPrice"));
        assertEquals("EUR", deposit.getAttributes().get("currency"));
        assertEquals("card", deposit.getAttributes().get("itemType"));
        assertEquals("GBP", events.get(before + 2).getAttributes().get("currency"));

        ((NotificationsInterface) web.getJavascriptInterface("notif")).onLogin("player", "77");
        // The account id is passed as the string "77" and stored as the long 77.
        assertEquals(77L, preferences.getAccountId());

        StatusBarInterface statusBar = (StatusBarInterface) web.getJavascriptInterface("PPBStatusBar");
        // The window flag change is posted, so the looper must be idled before the flags are read.
        statusBar.hideStatusBar(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        statusBar.hideStatusBar(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void webApiBroadcastsCallThePageAndLoadLogin() {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        // The page's URL is kept so the return address in the login URL can be compared with its
        // host.
        String page = webView.getUrl();
        broadcasts.sendBroadcast(new Intent(WebApi.Companion.getWEB_ACTION_LOAD_LOGIN())
                .putExtra(WebApi.Companion.getWEB_URL(), "https://identitysso.example.org/view/login")
                .putExtra(WebApi.Companion.getWEB_LOGIN(), "true"));
        shadowOf(Looper.getMainLooper()).idle();
        // The loaded login URL carries the page back in its url parameter. That address also
        // carries the custom redirect parameter, set to "true".
        okhttp3.HttpUrl login = okhttp3.HttpUrl.parse(web.getLastLoadedUrl());
        assertEquals("identitysso.example.org", login.host());
        okhttp3.HttpUrl back = okhttp3.HttpUrl.parse(login.queryParameter("url"));
        assertEquals(okhttp3.HttpUrl.parse(page).host(), back.host());
        assertEquals("true", back.queryParameter(EvdeDexHandler.INSTANCE.getCustomRedirectUrl()));

        broadcasts.sendBroadcast(new Intent(WebApi.Companion.getWEB_MESSAGE_INVOKE_EVENT())
                .putExtra(WebApi.Companion.getWEB_MESSAGE_NAME(), "chatClosed"));
        shadowOf(Looper.getMainLooper()).idle();
        // An event name becomes a javascript: URL that calls window.BFWrapper.<name>() on the
        // page.
        assertEquals("javascript:window.BFWrapper.chatClosed()", web.getLastLoadedUrl());

        broadcasts.sendBroadcast(new Intent(WebApi.Companion.getWEB_MESSAGE_INVOKE_EVENT_WITH_ARGUMENT())
                .putExtra(WebApi.Companion.getWEB_MESSAGE_NAME(), "unread")
                .putExtra(WebApi.Companion.getWEB_MESSAGE_ARGUMENT(), "3"));
        shadowOf(Looper.getMainLooper()).idle();
        // The argument is inserted verbatim, so "3" becomes unread(3).
        assertEquals("javascript:window.BFWrapper.unread(3)", web.getLastLoadedUrl());

    }

    private static android.content.pm.ResolveInfo resolveInfo(String packageName) {
        // A minimal ResolveInfo, with the package and an activity named package + ".Main", is
        // enough for the shadow package manager to resolve the launch intent.
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }

    /**
     * Counts the Answers events logged under the given name since the process started.
     */
    private static int count(String name) {
        int count = 0;
        for (AnswersEvent event : Answers.getInstance().getLoggedEvents()) {
            if (name.equals(event.getName())) {
                count++;
            }
        }
        return count;
    }
}
