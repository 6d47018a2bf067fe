/*
 * Exercises MainActivity's own behaviours one at a time under Robolectric: connectivity changes,
 * location permission and country lookup, blocking, clear-data broadcasts, the file chooser and
 * camera permission, back navigation and the debug drawer. setUp installs a default ProxySelector
 * that sends connections to a local MockWebServer answering 404, so the screen's network calls are
 * recorded rather than served. Screens are built with start or startAt, which reset the
 * PreferenceUtils singleton first and remember each controller in STARTED; tearDown destroys them
 * all and shuts the server down. The reflective field helper reads private members such as the
 * WebView, presenters and GPS tracker so tests can inspect and drive them.
 */
package ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.valtero.R;

import domain.jurisdiction.JurisdictionIdentifier;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import ui.GameWrapperApplication;
import ui.block_app.BlockAppActivity;
import ui.main.presenters.GeofencingPresenter;
import util.Configuration;
import util.PreferenceUtils;

/**
 * The main screen's own jobs, each started as the user or the system starts it. The app's hosts
 * are reached through a proxy on 127.0.0.1 that records each request and answers 404.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The test application; permissions granted and broadcasts sent through it are what the screen
     * sees.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MockWebServer server;
    /**
     * Assigned only in tests that read preferences, and null otherwise.
     */
    private PreferenceUtils preferences;

    @Before
    public void setUp() throws Exception {
        server = routeHostsToStandIn();
    }

    /** Every request of the app leaves through a proxy on 127.0.0.1 that records it and answers 404. */
    public static MockWebServer routeHostsToStandIn() throws java.io.IOException {
        MockWebServer server = new MockWebServer();
        // Every request gets 404 whatever its path, so tests assert on what was requested, never
        // on reply content.
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(404);
            }
        });
        // Port 0 lets the system pick a free port; the proxy below is built from the port actually
        // chosen.
        server.start(0);
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getPort()));
        // Replaces the process-wide default selector so every URI is sent through the local
        // server; connectFailed ignores failures.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, java.io.IOException ioe) {
            }
        });
        return server;
    }

    @After
    public void tearDown() throws Exception {
        destroyStarted();
        // setUp starts a new server for each test, so each one is shut down here.
        server.shutdown();
    }

    // ---- connectivity

    @Test
    public void offlineAttachesNoInternetViewAndSnackbarOnlineDetachesAndReloads() throws Exception {
        MainActivity activity = start();
        View noInternet = field(activity, "noInternetConnectionView");
        ShadowWebView web = shadowOf(webView(activity));
        // Reload count taken as a baseline; going back online must add exactly one reload.
        int reloads = web.getReloadInvocations();

        connectivity(false);
        // Offline attaches the no-internet view directly under the drawer layout and shows a
        // snackbar.
        assertSame(activity.findViewById(R.id.drawer_layout), noInternet.getParent());
        assertNotNull(field(activity, "snackBar"));
        assertTrue(((android.support.design.widget.Snackbar) field(activity, "snackBar")).isShownOrQueued());

        connectivity(true);
        // Back online, the view is detached (no parent) and the page reloads once.
        assertNull(noInternet.getParent());
        assertEquals(reloads + 1, web.getReloadInvocations());
    }

    // ---- location and blocking

    @Test
    public void grantedLocationGivesOneFixCountryJurisdictionAndConfigurationFetch() throws Exception {
        // Permission is not granted before start, so the screen asks for fine location first.
        MainActivity activity = startAt("IT");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Baseline index; the launch event pushed by the first validation is expected at exactly
        // this position.
        int pushed = dataLayer().getPushed().size();
        shadowOf(Looper.getMainLooper()).idle();
        // Drains requests already recorded, waiting up to a second for each, so the next
        // takeRequest sees only what the grant triggers.
        while (server.takeRequest(1, TimeUnit.SECONDS) != null) {
            // requests of the start (cross-sell) are not the configuration fetch
        }

        // The shadow grant makes later permission checks pass, and the callback delivers the
        // result the system dialog would.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(GeofencingPresenter.MY_PERMISSIONS_REQUEST_LOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        GeofencingPresenter geofencing = field(activity, "mGeofencingPresenter");
        assertEquals("IT", geofencing.getCountryCode());
        assertEquals("IT", JurisdictionIdentifier.getInstance().getGeofencingCountryCode());
        // Waits up to 5 seconds for the configuration fetch started by the grant.
        RecordedRequest fetch = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(fetch);
        // https through the proxy: the host of the configuration plist is what the stand-in sees
        assertTrue(fetch.getRequestLine(), fetch.getRequestLine().startsWith("CONNECT assets."));
        // IT is a country where the app stays usable.
        assertFalse(geofencing.isAppUsageBlocked());
        // the launch event of this first validation reaches the data layer
        Map<String, Object> launch = dataLayer().getPushed().get(pushed);
        assertEquals("IT", launch.get("country"));
        assertEquals("appInstallFirstLaunch", launch.get(DataLayer.EVENT_KEY));
        assertEquals(JurisdictionIdentifier.jurisdiction(), launch.get("jurisdiction"));
        assertTrue(launch.containsKey("language"));
        // no advertising id without Play services: the empty id and its MD5 are sent
        assertEquals("", launch.get("deviceId"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", launch.get("md5HashedIDFA"));
        // only one fix was asked for: the location updates stopped
        LocationManager locationManager = field(field(activity, "gpsTracker"), "mLocationManager");
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    /**
     * Permission is granted before the screen starts, so the country lookup runs during start with
     * no request; FR must block this build and open the block screen.
     */
    @Test
    public void countryOutsideAvailableCountriesOnMarketBuildBlocksTheApp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = startAt("FR");

        assertTrue(((GeofencingPresenter) field(activity, "mGeofencingPresenter")).isAppUsageBlocked());
        assertStarted(BlockAppActivity.class, activity);
    }

    @Test
    public void deniedLocationOpensBlockScreen() {
        MainActivity activity = start();
        activity.onRequestPermissionsResult(GeofencingPresenter.MY_PERMISSIONS_REQUEST_LOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});

        assertStarted(BlockAppActivity.class, activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void undeterminedLocationAsksToTurnItOnAndMarketBuildKeepsItsJurisdiction() {
        // A null country disables the GPS provider in startAt, so no fix is possible and the
        // screen shows a dialog asking to turn location on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = startAt(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button must lead to the system location settings screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        // a fix with no country: the market build keeps the stored jurisdiction and is not blocked
        shadowOf((LocationManager) field(field(activity, "gpsTracker"), "mLocationManager"))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The provider is now enabled but the geocoded address still has no country; the grant
        // result must leave the app unblocked and start nothing.
        activity.onRequestPermissionsResult(GeofencingPresenter.MY_PERMISSIONS_REQUEST_LOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(((GeofencingPresenter) field(activity, "mGeofencingPresenter")).isAppUsageBlocked());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // ---- clear data

    @Test
    public void clearDataBroadcastsClearCacheAndCookiesAndReload() throws Exception {
        MainActivity activity = start();
        preferences = GameWrapperApplication.getApplicationComponent().providePreferenceUtils();
        ShadowWebView web = shadowOf(webView(activity));
        String domain = preferences.getDomainUrl(JurisdictionIdentifier.jurisdiction());
        int reloads = web.getReloadInvocations();

        // Cookie set on the domain so that its removal can be seen.
        CookieManager.getInstance().setCookie(domain, "x=1");
        // clearWebData: cache cleared, the domain's cookies removed, and one reload.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("clearWebData"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web.wasClearCacheCalled());
        assertNull(CookieManager.getInstance().getCookie(domain));
        assertEquals(reloads + 1, web.getReloadInvocations());

        // clearALLData must also drop the "pin" entry from SSOID preferences and reset the
        // first-login flag; it is set false here so the reset is visible. The reload count rises
        // to two.
        CookieManager.getInstance().setCookie(domain, "x=1");
        preferences.storeFirstLogin(false);
        app.getSharedPreferences("SSOID", Context.MODE_PRIVATE).edit().putBoolean("pin", true).commit();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("clearALLData"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(CookieManager.getInstance().getCookie(domain));
        assertFalse(app.getSharedPreferences("SSOID", Context.MODE_PRIVATE).contains("pin"));
        assertTrue(preferences.isFirstLogin());
        assertEquals(reloads + 2, web.getReloadInvocations());
    }

    // ---- file chooser, camera, back

    @Test
    public void fileChooserHandsThePickedFileToThePageAndCameraIsAskedBeforeGranting() throws Exception {
        MainActivity activity = start();
        WebView webView = webView(activity);
        // A single-slot array lets the lambda, which can capture only effectively final locals,
        // store the Uris the screen returns.
        final Uri[][] received = new Uri[1][];
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, value -> received[0] = value, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        Uri picked = Uri.parse("content://media/image/1");
        // Request code 1 with RESULT_OK and a data Uri must hand that Uri to the callback as its
        // only element.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, received[0][0]);
        // a result with no chooser waiting (the screen was made again meanwhile) is dropped
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);

        // Same single-slot pattern, this time for the resources the page is granted.
        final String[][] granted = new String[1][];
        PermissionRequest request = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://vegas.example/"); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { granted[0] = resources; }
            @Override public void deny() { }
        };
        // Without camera permission the request is held: nothing is granted yet and the screen
        // asks for CAMERA. The request-code-0 result then grants video capture.
        shadowOf(webView).getWebChromeClient().onPermissionRequest(request);
        assertNull(granted[0]);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, granted[0][0]);

        // with the camera held, a page asking for camera and microphone gets the camera only
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://vegas.example/"); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { granted[0] = resources; }
            @Override public void deny() { }
        });
        assertEquals(Collections.singletonList(PermissionRequest.RESOURCE_VIDEO_CAPTURE), java.util.Arrays.asList(granted[0]));
    }

    @Test
    public void backClosesTheDrawerThenGoesBackInThePageThenLeaves() throws Exception {
        MainActivity activity = start();
        ShadowWebView web = shadowOf(webView(activity));
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation, so the drawer is open at once when back is pressed.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // the drawer takes the press (it closes with an animation)
        assertFalse(activity.isFinishing());
        // Closed by hand without animation so that the next presses reach the page, not the
        // drawer.
        drawer.closeDrawer(GravityCompat.START, false);

        // Two history entries and canGoBack true, so one press must call goBack once and keep the
        // screen.
        web.pushEntryToHistory("https://vegas.example/lobby");
        web.pushEntryToHistory("https://vegas.example/game");
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With no history left, back finishes the screen.
        web.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // ---- debug drawer

    @Test
    public void debugDrawerItemsSimulateCountrySwitchEnvironmentSetCookieAndReload() throws Exception {
        MainActivity activity = start();
        preferences = GameWrapperApplication.getApplicationComponent().providePreferenceUtils();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        TextView version = nav.getHeaderView(0).findViewById(R.id.version_name_text);
        assertTrue(version.getText().toString().startsWith("Version Name: "));
        ShadowWebView web = shadowOf(webView(activity));

        // Each select runs onNavigationItemSelected and idles the looper; "sweden" must set SE as
        // the geofencing country and reload the content URL.
        select(activity, nav, "sweden");
        assertEquals("SE", ((GeofencingPresenter) field(activity, "mGeofencingPresenter")).getCountryCode());
        assertEquals(Configuration.Companion.getContentUrl(), web.getLastLoadedUrl());

        // nxt switches the stored environment and loads that environment's content URL.
        select(activity, nav, "nxt");
        assertEquals(PreferenceUtils.Environment.NXT, preferences.getCurrentEnvironment());
        assertEquals(Configuration.Companion.getContentUrl(), web.getLastLoadedUrl());

        // COOKIE opens an input dialog; the text entered is stored under
        // ADD_DEBUG_COOKIE/newCookie and set as a cookie on the jurisdiction's domain.
        select(activity, nav, "COOKIE");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.custom_dialog_edit)).setText("debugflag=on");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("debugflag=on", activity.getSharedPreferences("ADD_DEBUG_COOKIE", Context.MODE_PRIVATE).getString("newCookie", null));
        String cookies = CookieManager.getInstance().getCookie(preferences.getDomainUrl(JurisdictionIdentifier.jurisdiction()));
        assertTrue(cookies, cookies.contains("debugflag=on"));

        ((android.widget.Switch) nav.getMenu().findItem(R.id.nav_item_preview).getActionView()).setChecked(true);
        // The preview switch is checked before selecting PREVIEW; the number entered is stored
        // under PREVIEW/previewNumber as a string.
        select(activity, nav, "PREVIEW");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.custom_dialog_edit)).setText("42");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("42", activity.getSharedPreferences("PREVIEW", Context.MODE_PRIVATE).getString("previewNumber", null));
    }

    // ---- helpers

    private static void select(MainActivity activity, NavigationView nav, String title) {
        // Linear scan of the top-level menu items for an exact title match; the first match is
        // selected and the looper idled, and no match fails with the title as message.
        for (int i = 0; i < nav.getMenu().size(); i++) {
            MenuItem item = nav.getMenu().getItem(i);
            if (title.contentEquals(item.getTitle())) {
                activity.onNavigationItemSelected(item);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(title);
    }

    private void connectivity(boolean online) {
        // Online installs a connected Wi-Fi NetworkInfo, offline leaves no active network. The
        // CONNECTIVITY_ACTION broadcast then tells receivers to re-read it, and idling delivers it
        // before returning.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates the screen, puts the device at a place in the given country, then resumes it. */
    private MainActivity startAt(String countryCode) {
        // Preferences are reset before create, since the screen is built against them.
        freshPreferences();
        // Only create runs here, so the tracker's LocationManager and Geocoder already exist and
        // can be set up before start and resume use them.
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).create();
        // Recorded at once, so tearDown destroys this screen even if a later step fails.
        STARTED.add(controller);
        util.network.GPSTracker tracker = field(controller.get(), "gpsTracker");
        LocationManager locationManager = field(tracker, "mLocationManager");
        // GPS is enabled only when a country is given, and the network provider is always off, so
        // null leaves no usable provider.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, countryCode != null);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The last known GPS fix comes from location(); the geocoder answers one address whose
        // country code is the argument, possibly null.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location());
        Address address = new Address(Locale.ROOT);
        address.setCountryCode(countryCode);
        shadowOf((Geocoder) field(tracker, "mGeocoder")).setFromLocation(Collections.singletonList(address));
        // Completes the lifecycle, with postCreate between start and resume, as the framework runs
        // it.
        controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * The coordinates do not affect the outcome, since startAt's geocoder returns the same address
     * whatever location it is given.
     */
    private static Location location() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(41.9);
        location.setLongitude(12.5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Consumes the next started activity from the shadow's queue, so a later call sees the one
     * after it.
     */
    private static void assertStarted(Class<?> screen, Activity from) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    private DataLayer dataLayer() {
        return TagManager.getInstance(app).getDataLayer();
    }

    /**
     * Every controller built by start or startAt, kept until destroyStarted clears the list;
     * static so the static start and destroyStarted share it.
     */
    private static final List<org.robolectric.android.controller.ActivityController<MainActivity>> STARTED = new java.util.ArrayList<>();

    /**
     * Same sequence as startAt but with a full setup in one call: fresh preferences, setup, then
     * idle, with the controller tracked for destroyStarted.
     */
    public static MainActivity start() {
        freshPreferences();
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        STARTED.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Screens left registered with the process-wide LocalBroadcastManager would answer the next test's broadcasts. */
    public static void destroyStarted() {
        for (org.robolectric.android.controller.ActivityController<MainActivity> controller : STARTED) {
            try {
                // Pause, stop and destroy in lifecycle order; a controller that throws is skipped
                // so the rest are still destroyed and the list still cleared.
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished by the test
            }
        }
        STARTED.clear();
    }

    /** PreferenceUtils keeps one instance per process: drop the one bound to an earlier test's application. */
    public static void freshPreferences() {
        try {
            java.lang.reflect.Field instance = PreferenceUtils.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            // The field is static, so the receiver argument is null; setting it to null drops the
            // earlier instance.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test rather than letting it run against the stale
            // instance.
            throw new AssertionError(e);
        }
    }

    public static WebView webView(MainActivity activity) {
        return field(activity, "webview");
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
