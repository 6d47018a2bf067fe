/*
 * Robolectric tests of remote data clearing that count the local broadcasts sent for a
 * ClearAppData entry. setUp puts the install date two days back, resets the recorded clear time,
 * and registers a receiver that records, in order, the action of each ACTION_CLEAR_ALLDATA or
 * ACTION_CLEAR_WEBDATA broadcast. tearDown removes the simulated date so it does not carry over
 * into other tests. One test drives the whole path from a fetched plist to MainActivity, and the
 * other calls checkSettings directly with chosen times and jurisdictions.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.CookieManager;

import com.dd.plist.NSArray;
import com.dd.plist.NSDate;
import com.dd.plist.NSString;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import domain.jurisdiction.JurisdictionIdentifier;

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

@RunWith(RobolectricTestRunner.class)
public class DataCleanerManagerTest {

    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Captured once per test, so every offset such as now - DAY or now - 3 * DAY is measured from
     * the same instant.
     */
    private final long now = System.currentTimeMillis();
    private PreferenceUtils prefs;

    @Before
    public void setUp() {
        prefs = GameWrapperApplication.getApplicationComponent().providePreferenceUtils();
        prefs.setLastTimeStamp(new Date(0)); // read back as none
        JurisdictionIdentifier.getInstance().save(JurisdictionIdentifier.INTERNATIONAL, null);
        // Install is two days ago, so a clear dated one day ago falls after it and one dated three
        // days ago falls before it.
        DataCleanerManager.INSTANCE.setSimulatedFirstLaunchDate(new Date(now - 2 * DAY));
        IntentFilter filter = new IntentFilter(DataCleanerManager.ACTION_CLEAR_ALLDATA);
        filter.addAction(DataCleanerManager.ACTION_CLEAR_WEBDATA);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        DataCleanerManager.INSTANCE.setSimulatedFirstLaunchDate(null);
    }

    @Test
    public void remoteClearAllDataIsBroadcastOnceAndMainActivityClears() throws Exception {
        AssetsHost host = RemoteConfig.host();
        // A full clear dated one day ago, after the simulated install, for this app and
        // international.
        host.put(RemoteConfig.PATH, RemoteConfig.plist("international", "https://{subdomain}.{environment}/",
                RemoteConfig.clearAppData(new Date(now - DAY), false, "international"), ""));
        // MainActivity is set up so its receiver can act on the broadcast; the cookie and
        // first-login checks observe what it does.
        Robolectric.buildActivity(MainActivity.class).setup();
        String site = Configuration.Companion.getContentUrl();
        // A cookie and firstLogin set to false give the clear something visible to undo, and the
        // asserts expect both to be reset.
        CookieManager.getInstance().setCookie(site, "kept=1");
        prefs.storeFirstLogin(false);

        // Two fetches serve the same plist; the second carries the same timestamp, which is not
        // newer than the recorded one, so it must not broadcast again.
        for (int fetch = 1; fetch <= 2; fetch++) {
            int asked = host.requestCount();
            ConfigurationService.Companion.fetchRemoteData(() -> { });
            RemoteConfig.await(() -> host.requestCount() > asked && !broadcasts.isEmpty());
        }
        // The second fetch may still be parsing after its request is seen; the pause and idle let
        // any extra broadcast arrive before counting.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        host.close();

        assertEquals(1, broadcasts.size());
        assertEquals(DataCleanerManager.ACTION_CLEAR_ALLDATA, broadcasts.get(0));
        assertNull(CookieManager.getInstance().getCookie(site));
        assertTrue(prefs.isFirstLogin());
    }

    /**
     * Builds ClearAppData settings for this build's flavor and one jurisdiction and hands them
     * straight to checkSettings. The idle then delivers any broadcast queued on the main looper,
     * since LocalBroadcastManager.sendBroadcast delivers through a main-looper handler.
     */
    private void check(long clearTime, boolean onlyWeb, String jurisdiction) {
        NSArray apps = new NSArray(new NSString(com.valtero.BuildConfig.FLAVOR_main));
        NSArray jurisdictions = new NSArray(new NSString(jurisdiction));
        DataCleanerManager.INSTANCE.checkSettings(new Configuration.ClearAppDataSettings(new NSDate(new Date(clearTime)), onlyWeb,
                new Configuration.SettingApplicability(apps, jurisdictions)), RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onlyAPastClearAfterInstallAndNewerThanTheLastOneForThisJurisdictionIsBroadcast() {
        check(now + 3600000L, false, "international"); // not yet
        check(now - DAY, false, "italy");             // other jurisdiction
        check(now - 3 * DAY, false, "international"); // before install: only recorded
        assertTrue(broadcasts.isEmpty());
        // The clear before install still moves the recorded time to now - 3 days, and the next two
        // checks are compared against that time.
        assertEquals(new Date(now - 3 * DAY), prefs.lastTimeStamp());

        // now - 1 day is newer than now - 3 days, so this web-only clear is the one broadcast; the
        // full clear with the same time that follows is not.
        check(now - DAY, true, "international");
        check(now - DAY, false, "international");    // not newer than the last
        assertEquals(1, broadcasts.size());
        assertEquals(DataCleanerManager.ACTION_CLEAR_WEBDATA, broadcasts.get(0));
    }
}
