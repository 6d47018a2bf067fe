/*
 * Checks the update prompt that appears when a processed remote configuration names a newer app
 * version for the current jurisdiction. Each test builds a configuration plist with RemoteConfig.
 * That plist goes either through the real fetch after MainActivity starts, or straight into
 * ConfigurationParser through process, and then the main looper is drained so the posted dialog
 * exists. The dialog is read back through ShadowDialog and kept in a field so tearDown can dismiss
 * it. The "FORCE_UPDATE" preferences show whether a forced update was stored or cleared.
 */
package ui.main.presenters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.AssetsHost;
import ui.main.MainActivity;
import util.ConfigurationParser;
import util.ConfigurationService;
import util.LocalizationHelper;
import util.RemoteConfig;

@RunWith(RobolectricTestRunner.class)
public class UpdatesPresenterTest {

    /**
     * The last dialog that latest() read, or null if the test read none; tearDown only dismisses
     * it when it is set.
     */
    private AlertDialog shown;

    @Before
    public void setUp() {
        // The field is static and outlives a test, so it is set before each one; expected texts
        // such as "Version 1.3.3 is out" are English.
        LocalizationHelper.defaultLanguage = "en"; // the messages' language
    }

    @After
    public void tearDown() {
        // the presenter keeps its dialog in a static field, which outlives a test
        if (shown != null) {
            // Dismissing here stops a non-cancelable dialog from one test from being read as the
            // latest dialog in the next.
            shown.dismiss();
        }
    }

    private static SharedPreferences stored() {
        // The tests read "isForceUpdate" and "latestAPKVersion" from this file and seed it before
        // processing.
        return RuntimeEnvironment.getApplication().getSharedPreferences("FORCE_UPDATE", Context.MODE_PRIVATE);
    }

    private AlertDialog latest() {
        // Casting null gives null, so a test that showed no dialog gets null here rather than an
        // exception.
        shown = (AlertDialog) ShadowDialog.getLatestDialog();
        return shown;
    }

    private static String message(AlertDialog dialog) {
        // android.R.id.message is the framework's message TextView inside an AlertDialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void process(String forceUpdate) {
        // Wraps the given update fragment in a full plist for "international" with a templated
        // base URL, and parses it directly with false and a no-op callback instead of fetching it.
        ConfigurationParser.Companion.process(new ByteArrayInputStream(
                RemoteConfig.plist("international", "https://{subdomain}.{environment}/", "", forceUpdate)), false, () -> { });
        // Runs what the parser posted to the main looper, so a dialog, if any, is shown before the
        // caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void forcedUpdateIsStoredShownAgainOnTheNextStartAndOkOpensTheStore() throws Exception {
        // Cleared first so a flag left by another test cannot make the second start show a dialog
        // by itself.
        stored().edit().clear().commit();
        AssetsHost host = RemoteConfig.host();
        host.put(RemoteConfig.PATH, RemoteConfig.plist("international", "https://{subdomain}.{environment}/", "",
                RemoteConfig.forceUpdate("1.3.3", true, "international")));
        Robolectric.buildActivity(MainActivity.class).setup();

        ConfigurationService.Companion.fetchDataOnContext(true, () -> { });
        // The fetch answers off the main thread, so the test waits for a dialog before closing the
        // host.
        RemoteConfig.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        host.close();

        AlertDialog dialog = latest();
        // A forced update cannot be cancelled, shows no negative button, and persists both the
        // flag and the version.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Version 1.3.3 is out", message(dialog));
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        assertTrue(stored().getBoolean("isForceUpdate", false));
        assertEquals("1.3.3", stored().getString("latestAPKVersion", null));
        dialog.dismiss();

        // This second start performs no fetch, so the new dialog can only come from the stored
        // flag and version.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog again = latest();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
        assertEquals("Version 1.3.3 is out", message(again));

        // OK starts a market URI for the app's own package; the looper is idled first so the
        // intent has been started.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=" + next.getPackageName(), store.getDataString());
    }

    @Test
    public void optionalUpdateCanBeCancelledAndIsNotStored() {
        // No MainActivity here, so the presenter is given a plain activity to show its dialog on.
        UpdatesPresenter.context = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        // versions compare part by part: 1.4 is newer than 1.3.2
        process(RemoteConfig.forceUpdate("1.4", false, "international"));

        AlertDialog dialog = latest();
        assertEquals("Version 1.4 is out", message(dialog));
        // Cancelling an optional update closes the dialog and leaves the flag false.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(stored().getBoolean("isForceUpdate", false));
    }

    @Test
    public void onlyANewerVersionForThisJurisdictionApplies_otherwiseTheStoredFlagIsCleared() {
        UpdatesPresenter.context = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Each pair is a version and a jurisdiction: the same version, an older one, and a newer
        // one for another jurisdiction.
        String[][] notApplying = {{"1.3.2", "international"}, {"1.3.1", "international"}, {"1.3.3", "italy"}};

        for (String[] settings : notApplying) {
            // Seeded true and read with default true, so the assertion passes only if processing
            // wrote false.
            stored().edit().putBoolean("isForceUpdate", true).commit();
            process(RemoteConfig.forceUpdate(settings[0], true, settings[1]));

            assertNull(settings[0] + " " + settings[1], ShadowDialog.getLatestDialog());
            assertFalse(stored().getBoolean("isForceUpdate", true));
        }
    }

    @Test
    public void aMissingVersionAppliesNoUpdateAndASuffixedOneIsReadByItsDigits() {
        UpdatesPresenter.context = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        stored().edit().putBoolean("isForceUpdate", true).commit();

        // Removing the latestVersion key and value leaves an update entry without a version; no
        // dialog appears and the flag is written false.
        process(RemoteConfig.forceUpdate("1.4", true, "international").replace("<key>latestVersion</key><string>1.4</string>", ""));
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(stored().getBoolean("isForceUpdate", true));

        // "1.4-beta" still prompts as newer, and the message shows the version exactly as given.
        process(RemoteConfig.forceUpdate("1.4-beta", false, "international"));
        assertEquals("Version 1.4-beta is out", message(latest()));
    }
}
