/*
 * Robolectric tests of the configuration fetch. Each test serves a plist built by RemoteConfig
 * from the intercepted assets host, starts a fetch or a parse, and then checks the content URL,
 * the supported jurisdictions, the stored plist text and how often the change callback ran.
 * Fetches finish on other threads, so tests poll with RemoteConfig.await. Before a fetch they note
 * the host's request count, so they can tell when that fetch's request was made. url() depends on
 * the jurisdiction that setUp saves, and tearDown stops the host each test starts.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Scanner;

import domain.jurisdiction.JurisdictionIdentifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AssetsHost;
import ui.GameWrapperApplication;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationServiceTest {

    private AssetsHost host;
    private PreferenceUtils prefs;
    private int changes;

    @Before
    public void setUp() throws Exception {
        // Installing the host first means every fetch below goes through its interceptor instead
        // of the network.
        host = RemoteConfig.host();
        prefs = GameWrapperApplication.getApplicationComponent().providePreferenceUtils();
        // the app's singletons outlive a test: start from the bundled plist
        prefs.storeCurrentConfiguration(null);
        prefs.setSupportedJurisdictions(null);
        Configuration.Companion.setContentUrl(null);
        JurisdictionIdentifier.getInstance().save(JurisdictionIdentifier.INTERNATIONAL, null);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * Gives the expected form of a URL format: {environment} is replaced by the domain that
     * JurisdictionIdentifier.domainFor gives for the stored current domain and the current
     * jurisdiction, so the assertions follow whatever domain the international jurisdiction saved
     * in setUp selects.
     */
    private String url(String format) {
        return format.replace("{environment}", JurisdictionIdentifier.domainFor(prefs.getCurrentDomain(), JurisdictionIdentifier.jurisdiction()));
    }

    /**
     * Reads the whole stored plist as one string: the \A delimiter matches only at the start of
     * input, so next() returns everything, and an empty stream would throw NoSuchElementException.
     */
    private String stored() {
        InputStream in = prefs.getCurrentConfiguration();
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void bundledPlistThenRemoteOneIsAppliedAndRemovingTheJurisdictionIsReported() throws Exception {
        byte[] remote = RemoteConfig.plist("italy,spain", "https://games.{environment}/lobby", "", "");
        host.put(RemoteConfig.PATH, remote);

        // The counter is the change callback; the test expects it to run once, because the served
        // list drops international, the jurisdiction saved in setUp.
        ConfigurationService.Companion.fetchDataOnContext(true, () -> changes++);
        // url actions are the last part the parser sets
        RemoteConfig.await(() -> changes > 0
                && "security".equals(WebNavigationManager.Companion.actionForURL(url("https://vegas.{environment}/account/security"), null)));

        assertEquals(url("https://games.{environment}/lobby"), Configuration.Companion.getContentUrl());
        assertEquals(Arrays.asList("italy", "spain"), Configuration.Companion.getSupportedJurisdictionArray());
        // The stored copy must equal the served bytes exactly, not a re-serialised form of them.
        assertEquals(new String(remote, StandardCharsets.UTF_8), stored());
        assertEquals(1, changes);
    }

    @Test
    public void invalidPlistIsRefusedAndTheStoredOneKept() throws Exception {
        // A valid plist is fetched and applied first, so there is a known good stored copy to
        // compare against.
        host.put(RemoteConfig.PATH, RemoteConfig.plist("international", "https://one.{environment}/", "", ""));
        ConfigurationService.Companion.fetchRemoteData(() -> changes++);
        RemoteConfig.await(() -> url("https://one.{environment}/").equals(Configuration.Companion.getContentUrl()));
        String good = stored();

        // Two kinds of refusal are tried: text that is not a plist at all, and a well-formed plist
        // whose UrlActions key is renamed so that section is missing.
        String[] bad = {"not a plist", new String(RemoteConfig.plist("international", "https://two.{environment}/", "", ""),
                StandardCharsets.UTF_8).replace("<key>UrlActions</key>", "<key>Other</key>")};
        for (String body : bad) {
            // The request count taken before each fetch lets await tell this fetch's request apart
            // from earlier ones.
            int asked = host.requestCount();
            host.put(RemoteConfig.PATH, body.getBytes(StandardCharsets.UTF_8));
            ConfigurationService.Companion.fetchRemoteData(() -> changes++);
            RemoteConfig.await(() -> host.requestCount() > asked);
            // A refused plist changes nothing that could be polled, so a fixed pause plus an idle
            // gives the background parse time to finish before the checks.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(good, stored());
            assertEquals(url("https://one.{environment}/"), Configuration.Companion.getContentUrl());
        }
        // Zero also covers the first, valid fetch: its list still holds international, so no
        // change is reported.
        assertEquals(0, changes);
    }

    @Test
    public void everyTickReadsTheStoredPlistAgainAndAnHttpErrorKeepsIt() throws Exception {
        host.put(RemoteConfig.PATH, RemoteConfig.plist("international", "https://one.{environment}/", "", ""));
        ConfigurationService.Companion.fetchDataOnContext(true, () -> changes++);
        RemoteConfig.await(() -> url("https://one.{environment}/").equals(Configuration.Companion.getContentUrl()));

        // With the plist no longer served, the next request gets no configuration body.
        host.remove(RemoteConfig.PATH);
        int asked = host.requestCount();
        // The live content URL is moved away on purpose; getting the old URL back after the tick
        // can only come from reading the stored plist again.
        Configuration.Companion.setContentUrlFormat("https://elsewhere/");
        ConfigurationParser.Companion.updateEnvironment();
        // Advancing the main looper by one refresh interval fires the periodic fetch without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ConfigurationService.Companion.getRefreshInterval()));
        RemoteConfig.await(() -> host.requestCount() > asked);

        assertEquals(url("https://one.{environment}/"), Configuration.Companion.getContentUrl());
        assertEquals(0, changes);
    }

    @Test
    public void aClearDataSectionWithoutItsListsLeavesTheRestParsed() {
        // Cutting the section before applyForApps keeps timeStamp and clearOnlyWebData but drops
        // both lists the clear applies to.
        String clear = RemoteConfig.clearAppData(new Date(), false, "international");
        clear = clear.substring(0, clear.indexOf("<key>applyForApps</key>"));
        // The assertion follows with no polling, so process is expected to have applied the
        // content URL before it returns.
        ConfigurationParser.Companion.process(new ByteArrayInputStream(
                RemoteConfig.plist("international", "https://one.{environment}/", clear, "")), false, () -> changes++);

        assertEquals(url("https://one.{environment}/"), Configuration.Companion.getContentUrl());
    }
}
