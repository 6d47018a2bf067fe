package ui.security;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import data.security.TestAndroidKeyStore;
import domain.userState.UserState;
import injection.modules.ApplicationModule;
import okhttp3.Interceptor;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;
import standin.IdentityServer;
import ui.GameWrapperApplication;
import ui.security.custom_views.pattern.PatternLockView;
import util.PreferenceUtils;

/**
 * Shared test scaffolding for the login-method tests: the key store stand-in, the identity
 * stand-in server reached through an interceptor on the application's okhttp client, and input
 * on the PIN keypad and the pattern grid.
 */
public final class LoginMethodsSupport {

    /**
     * The same value is stored as the session token and registered as a session on the server.
     */
    public static final String SSOID = "ssoid-1";

    private LoginMethodsSupport() {
    }

    /** Key store stand-in, a signed-in session, and the identity server on 127.0.0.1. */
    public static IdentityServer signedIn(String jurisdiction) throws Exception {
        TestAndroidKeyStore.install();
        // Both the singleton and the component's cached copy are dropped. The next provide call
        // then builds one on this test's application.
        forgetPreferenceUtils();
        ReflectionHelpers.setField(GameWrapperApplication.getApplicationComponent(), "preferenceUtils", null);
        ssoidPrefs().edit().putString("SSOID", SSOID).commit();
        PreferenceUtils preferences = GameWrapperApplication.getApplicationComponent().providePreferenceUtils();
        preferences.storePolicyBypass(false);
        preferences.storeUserState(new UserState(true, 42L, SSOID, jurisdiction, "user"));
        IdentityServer server = new IdentityServer();
        server.start();
        server.addSession(SSOID);
        routeClient(server.interceptor());
        return server;
    }

    /** Stops the server; the next test's PreferenceUtils takes its own application context. */
    public static void signOff(IdentityServer server) throws IOException {
        server.stop();
        forgetPreferenceUtils();
    }

    /** PreferenceUtils is a process singleton that keeps the context of the test that made it. */
    private static void forgetPreferenceUtils() {
        ReflectionHelpers.setStaticField(PreferenceUtils.class, "sInstance", null);
    }

    public static SharedPreferences ssoidPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SSOID", Context.MODE_PRIVATE);
    }

    /** Puts the interceptor on the okhttp client the application component provides. */
    public static void routeClient(Interceptor interceptor) throws Exception {
        ApplicationModule module = (ApplicationModule) GameWrapperApplication.getApplicationComponent();
        // The field is private, so it is replaced through reflection. newBuilder keeps the
        // client's existing settings and adds the interceptor.
        Field client = ApplicationModule.class.getDeclaredField("okHttpClient");
        client.setAccessible(true);
        client.set(module, module.provideOkHttpClient().newBuilder().addInterceptor(interceptor).build());
    }

    /** Runs the main looper until the condition holds (answers come from okhttp's threads). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 seconds, polling every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        do {
            // Idles before each check, so that work posted from okhttp's threads has run when the
            // condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    /** Taps the digits on the PIN keypad. */
    public static void tapPin(View keypad, String digits) {
        for (char digit : digits.toCharArray()) {
            // Each key is found by a tag equal to its digit. A character with no such key gives
            // null and fails here.
            keypad.findViewWithTag(String.valueOf(digit)).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the dots (row * 3 + column each) with one finger. */
    public static void draw(PatternLockView view, String dots) {
        // An unlaid view has zero size and no dot positions. It is given 300 by 300, which makes
        // each cell 100 wide.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 300, 300);
        }
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length(); i++) {
            // Each character must be a digit from 0 to 8. Example: 5 is row 1, column 2, which is
            // x = 2.5 * 100 = 250 and y = 1.5 * 100 = 150.
            int dot = dots.charAt(i) - '0';
            float x = (dot % 3 + 0.5f) * view.getWidth() / 3f;
            float y = (dot / 3 + 0.5f) * view.getHeight() / 3f;
            // DOWN on the first dot, MOVE over the rest, and UP on the last, so the dots form one
            // stroke.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
            if (i == dots.length() - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A sensor with one enrolled finger, a secured lock screen and the permission. */
    public static void fingerprintDevice() {
        // The device needs all five of these: the permission, the feature, detected hardware, one
        // enrolled finger and a secure lock screen.
        shadowOf(app()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(app().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
