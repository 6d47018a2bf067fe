/*
 * Drives the update checker against a local MockWebServer under Robolectric. Each test queues one
 * answer, and runUpdate starts the download and pumps the main looper. It stops when the checker
 * reports a failure or starts an activity other than the permission screen, which is taken as the
 * installer intent. Tests then check the downloaded file, the install intent and the progress
 * dialog, or that a write or HTTP failure ends in the failure callback with no installer. Every
 * test gets a fresh server, activity and FileProvider root cache, and writes to the emulated
 * downloads folder.
 */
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
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.karumi.dexter.DexterActivity;
import com.valtero.BuildConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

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
    /**
     * One server per test instance, started in setUp and shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();
    private ActivityController<AppCompatActivity> controller;
    private AppCompatActivity activity;
    /**
     * Set by the checker's failure callback; the pump loop stops as soon as it turns true.
     */
    private boolean failed;
    private File downloads;
    /**
     * The first started activity that is not Dexter's; null if none came within the wait.
     */
    private Intent install;

    @Before
    public void setUp() throws Exception {
        server.start();
        // FileProvider keeps the roots it read first for its authority; each test has its own storage root
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Handed to the checker as its download directory; the apk lands there as apkupdater.apk.
        downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
        // The storage permission is granted up front so the permission check the checker runs
        // through Dexter can pass.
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
        // The callback only records that a failure was reported; its argument is ignored.
        UpdateChecker.Companion.with(activity).execute(info, permissionGranted -> failed = true);
        // Up to 200 rounds of about 25 ms, roughly 5 s, ending early on a failure or an installer
        // intent.
        for (int i = 0; i < 200 && !failed && install == null; i++) {
            // Runs what was posted to the main looper so the checker can move to its next step.
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && DexterActivity.class.getName().equals(next.getComponent().getClassName())) {
                // The host's part: start the permission activity that Dexter asked for.
                Robolectric.buildActivity(DexterActivity.class, next).setup();
            } else if (next != null) {
                install = next;
            }
            // Real time passes between rounds so the server can deliver the body.
            Thread.sleep(25);
        }
        // Confirms the checker actually asked the server, so a pass cannot come from a download
        // that never started.
        assertNotNull(server.takeRequest(1, TimeUnit.SECONDS));
    }

    @Test
    public void downloadsTheApkAndStartsTheInstaller() throws Exception {
        byte[] apk = new byte[10000];
        // Neighbouring bytes differ (0, 1, ..., 255, 0, ...), so the byte-for-byte compare below
        // catches a lost, doubled or shifted block.
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));

        runUpdate();

        assertFalse(failed);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The apk reaches the installer as a content uri of the app's FileProvider, not as a file
        // path.
        assertEquals(BuildConfig.FILE_PROVIDER_AUTHORITY, install.getData().getAuthority());
        // the progress dialog went to the end and closed
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(1000, progress.getCurrentProgress());
        assertFalse(progress.isShowing());
        File file = new File(downloads, "apkupdater.apk");
        assertTrue(java.util.Arrays.equals(apk, Files.readAllBytes(file.toPath())));
    }

    @Test
    public void writesALargeApkToDiskWhileItDownloads() throws Exception {
        // half the file, a pause of 2 s, the other half
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[200000]))
                .throttleBody(100000, 2, TimeUnit.SECONDS));
        File file = new File(downloads, "apkupdater.apk");
        AtomicBoolean halfOnDisk = new AtomicBoolean();
        // Polls the file every 10 ms and latches once its length is exactly 100000. That length
        // can only be seen during the 2 s pause if the bytes reach disk before the whole body has
        // arrived.
        Thread watch = new Thread(() -> {
            try {
                while (!halfOnDisk.get()) {
                    halfOnDisk.set(file.length() == 100000);
                    Thread.sleep(10);
                }
            } catch (InterruptedException ignored) {
            }
        });
        watch.start();

        runUpdate();
        // Ends the watcher if it never saw the half, for example when the file went from 0
        // straight to 200000 bytes.
        watch.interrupt();

        assertFalse(failed);
        assertNotNull(install);
        assertTrue(halfOnDisk.get());
    }

    @Test
    public void installsAnApkSentWithoutALength() throws Exception {
        // Chunked transfer in 1024-byte chunks sends no Content-Length, so the checker cannot know
        // the total size up front.
        server.enqueue(new MockResponse().setChunkedBody(new Buffer().write(new byte[10000]), 1024));

        runUpdate();

        assertFalse(failed);
        assertNotNull(install);
    }

    @Test
    public void startsTheInstallerWhenTheDownloadEndsWithTheScreenStopped() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[10000])));
        // The screen is stopped before the download starts, so the download finishes while the
        // activity is in the background.
        controller.pause().stop();

        runUpdate();

        assertFalse(failed);
        assertNotNull(install);
    }

    @Test
    public void keepsTheInstallStepWhenTheScreenIsRecreated() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[10000])));
        runUpdate();
        assertNotNull(install);

        // e.g. a rotation while the installer shows: the system re-creates the activity and its fragment
        controller.recreate();
        // Lets the re-created activity and fragment run their start-up work before checking that
        // nothing new was launched.
        ShadowLooper.idleMainLooper();

        // runUpdate already took the installer intent, so any intent here would be a second
        // install start.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void reportsAnApkThatCouldNotBeWritten() throws Exception {
        // a full disk: every write to /dev/full fails
        downloads.mkdirs();
        // The checker writes through this link, so saving fails even though the download itself
        // succeeds.
        Files.createSymbolicLink(new File(downloads, "apkupdater.apk").toPath(), Paths.get("/dev/full"));
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[10000])));

        runUpdate();

        assertTrue(failed);
        assertNull(install);
    }

    @Test
    public void reportsAnHttpError() throws Exception {
        // A bare 404 must end in failure before anything is installed.
        server.enqueue(new MockResponse().setResponseCode(404));

        runUpdate();

        assertTrue(failed);
        assertNull(install);
    }
}
