package com.dalribex.updatechecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.karumi.dexter.DexterActivity;
import com.valtero.BuildConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private final MockWebServer server = new MockWebServer();
    private AppCompatActivity activity;
    private boolean failed;
    private File downloads;
    private Intent install;

    @Before
    public void setUp() throws Exception {
        server.start();
        downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void runUpdate() throws Exception {
        UpdateInfo info = new UpdateInfo.Builder()
                .applicationId(BuildConfig.APPLICATION_ID)
                .downloadEndpoint(server.url("/builds/app.apk").toString())
                .fileProviderAuthority(BuildConfig.FILE_PROVIDER_AUTHORITY)
                // Robolectric keeps public folders outside its external storage root; a device does not.
                .downloadDirectory(downloads)
                .build();
        UpdateChecker.Companion.with(activity).execute(info, permissionGranted -> failed = true);
        for (int i = 0; i < 200 && !failed && install == null; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && DexterActivity.class.getName().equals(next.getComponent().getClassName())) {
                // The host's part: start the permission activity that Dexter asked for.
                Robolectric.buildActivity(DexterActivity.class, next).setup();
            } else if (next != null) {
                install = next;
            }
            Thread.sleep(25);
        }
        assertNotNull(server.takeRequest(1, TimeUnit.SECONDS));
    }

    @Test
    public void downloadsTheApkAndStartsTheInstaller() throws Exception {
        byte[] apk = new byte[10000];
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));

        runUpdate();

        assertFalse(failed);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(BuildConfig.FILE_PROVIDER_AUTHORITY, install.getData().getAuthority());
        // the progress dialog went to the end and closed
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(1000, progress.getCurrentProgress());
        assertFalse(progress.isShowing());
        File file = new File(downloads, "apkupdater.apk");
        assertTrue(java.util.Arrays.equals(apk, Files.readAllBytes(file.toPath())));
    }

    @Test
    public void reportsAnHttpError() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));

        runUpdate();

        assertTrue(failed);
        assertNull(install);
    }
}
