/*
 * Builds the configuration plists the tests serve and points the app's HTTP client at an
 * AssetsHost. host() has to be called before a fetch so the app's client carries the host's
 * interceptor. plist() assembles the whole document under the PATH the app requests, and takes the
 * ClearAppData and ForceUpdate bodies as plain XML strings from clearAppData() and forceUpdate().
 * await() is the polling loop tests use to wait for network and background work.
 */
package util;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import com.valtero.BuildConfig;

import injection.components.ApplicationComponent;
import injection.modules.ApplicationModule;
import standin.AssetsHost;
import ui.GameWrapperApplication;

/** Test helper: configuration plists as the assets host serves them, and the host wired in. */
public final class RemoteConfig {

    /**
     * This is the exact request path the host answers, made from the build's assets group and
     * version name, so a build with another version asks for another file.
     */
    public static final String PATH = "/" + BuildConfig.ASSETS_GROUP + "/wrappers/configurations/android/configForVersion"
            + BuildConfig.VERSION_NAME + ".plist";
    /**
     * A plist string element holding this build's main flavor, used as the app entry in the
     * applyForApps lists below.
     */
    private static final String APP = "<string>" + BuildConfig.FLAVOR_main + "</string>";

    private RemoteConfig() {
    }

    /** Starts the assets host and adds its interceptor to the okhttp client the component hands out. */
    public static AssetsHost host() throws Exception {
        AssetsHost host = new AssetsHost();
        ApplicationComponent component = GameWrapperApplication.getApplicationComponent();
        // The client lives in a private field declared on ApplicationModule, so the component
        // returned must be an ApplicationModule or set() throws. The new client is derived from
        // the current one with the host's interceptor added last.
        Field client = ApplicationModule.class.getDeclaredField("okHttpClient");
        client.setAccessible(true);
        client.set(component, component.provideOkHttpClient().newBuilder().addInterceptor(host.interceptor()).build());
        return host;
    }

    /** A whole configuration; the last two are the inner XML of ClearAppData and ForceUpdate. */
    public static byte[] plist(String jurisdictions, String contentUrl, String clearAppData, String forceUpdate) {
        StringBuilder list = new StringBuilder();
        // Each comma-separated name becomes one string element: "italy,spain" gives two, and an
        // empty argument gives one empty string, since split returns the whole input when there is
        // no comma.
        for (String jurisdiction : jurisdictions.split(",")) {
            list.append("<string>").append(jurisdiction).append("</string>");
        }
        // The single UrlActions entry maps the vegas security URL to the action security. The dot
        // is written as \\ in Java so the plist holds an escaped dot, and ConfigurationServiceTest
        // waits on that action as its sign the parse is done.
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                + "<key>ConfigurationSettings</key><dict>"
                + "<key>SupportedJurisdictionsForApps</key><dict><key>" + BuildConfig.FLAVOR_main + "</key><array>" + list + "</array></dict>"
                + "<key>ClearAppData</key><dict>" + clearAppData + "</dict>"
                + "<key>ContentUrlsForApps</key><dict><key>Default</key><string>" + contentUrl + "</string></dict>"
                + "<key>ForceUpdate</key><dict>" + forceUpdate + "</dict></dict>"
                + "<key>UrlActions</key><dict><key>OtherActions</key><dict>"
                + "<key>searchPriorityIndex</key><integer>1</integer>"
                + "<key>security</key><dict><key>https://vegas\\.{environment}/account/security</key><string></string></dict>"
                + "</dict></dict></dict></plist>").getBytes(StandardCharsets.UTF_8);
    }

    public static String forceUpdate(String version, boolean force, String jurisdiction) {
        // The boolean is written as the element name, so true gives <true/> and false gives
        // <false/>, the plist boolean forms.
        return "<key>applyForApps</key><array><dict><key>appName</key>" + APP
                + "<key>latestVersion</key><string>" + version + "</string>"
                + "<key>isForceUpdate</key><" + force + "/>"
                + "<key>applyForJurisdictions</key><array><string>" + jurisdiction + "</string></array>"
                + "<key>localizedMessages</key><dict><key>en</key><string>Version " + version + " is out</string></dict>"
                + "</dict></array>";
    }

    public static String clearAppData(Date timeStamp, boolean onlyWebData, String jurisdiction) {
        // Dates are written in UTC with a literal Z and whole seconds, the plist date form, so any
        // milliseconds of timeStamp are dropped.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "<key>timeStamp</key><date>" + format.format(timeStamp) + "</date>"
                + "<key>clearOnlyWebData</key><" + onlyWebData + "/>"
                + "<key>applyForApps</key><array>" + APP + "</array>"
                + "<key>applyForJurisdictions</key><array><string>" + jurisdiction + "</string></array>";
    }

    /** Runs the main looper (and lets network and background threads work) until done holds. */
    public static void await(Callable<Boolean> done) throws Exception {
        // Gives up after 20 seconds without throwing, so a condition that never holds shows up as
        // a failing assertion afterwards.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !done.call()) {
            // Idling runs what background work posted to the main looper, and the short sleep lets
            // other threads progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle runs anything posted after the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
