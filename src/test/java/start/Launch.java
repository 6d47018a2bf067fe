/*
 * The test method first sends all proxied HTTP traffic to a MockWebServer, then resolves the
 * launcher activity from the package manager and builds it through setup. After letting posted and
 * background work settle, it prints the visible view tree, the web view's loaded URL, its bridges
 * and its cookies. Finally it renders the decor view into a bitmap written as a PNG.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import ui.GameWrapperApplication;
import util.PreferenceUtils;
import domain.jurisdiction.JurisdictionIdentifier;

/**
 * Starts the program in its host, Robolectric, the way Android starts it: the application named
 * in the manifest, then the launcher activity. Prints what the screen shows and saves it as
 * target/start-screen.png. Not a test (surefire's default run skips the name): run it with the
 * command in README's "Start".
 *
 * The app's own hosts are not reached: every request leaves through a stand-in on 127.0.0.1,
 * which logs it and answers that the host is unreachable.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        MockWebServer offline = new MockWebServer();
        // The dispatcher logs the request line of every request it receives and answers each one
        // with 502.
        offline.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                System.out.println("[stand-in 127.0.0.1] app asked: " + request.getRequestLine() + " -> 502");
                return new MockResponse().setResponseCode(502);
            }
        });
        // Port 0 lets the system pick a free port. The proxy below is built from whatever port was
        // chosen.
        offline.start(0);
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", offline.getPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, java.io.IOException ioe) {
            }
        });

        System.out.println("== application: " + RuntimeEnvironment.getApplication().getClass().getName()
                + " (component " + GameWrapperApplication.getApplicationComponent().getClass().getSimpleName() + ")");
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The activity class comes from the manifest's launch intent rather than being named here.
        Class<? extends Activity> activityClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        // Idling the looper, sleeping 500 ms, then idling again lets background threads post their
        // results and then runs what they posted.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== launcher activity: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        System.out.println("== views on screen:");
        // print returns the first visible WebView in the view tree. It is compared by identity
        // with the activity's field, and a null from print also counts as not on screen.
        WebView onScreen = print(root, "  ");
        java.lang.reflect.Field field = activity.getClass().getDeclaredField("webview");
        field.setAccessible(true);
        WebView webView = (WebView) field.get(activity);
        System.out.println("== web view " + (onScreen == webView ? "on screen" : "behind the splash, attached when its page finishes"));

        PreferenceUtils preferences = GameWrapperApplication.getApplicationComponent().providePreferenceUtils();
        String domain = preferences.getDomainUrl(JurisdictionIdentifier.jurisdiction());
        System.out.println("== jurisdiction: " + JurisdictionIdentifier.jurisdiction() + ", domain " + domain);
        // Without a web view, only the domain's cookies are printed.
        if (webView != null) {
            ShadowWebView shadow = shadowOf(webView);
            System.out.println("== web view loads: " + shadow.getLastLoadedUrl());
            // Each bridge name is looked up on the shadow, and "none" is printed when nothing is
            // registered under it.
            for (String name : new String[]{"BFMarketing", "GAW", "notif", "PPBStatusBar", "BFWrapper"}) {
                Object bridge = shadow.getJavascriptInterface(name);
                System.out.println("   bridge " + name + ": " + (bridge == null ? "none" : bridge.getClass().getName()));
            }
            System.out.println("== cookies for " + webView.getUrl() + ": " + CookieManager.getInstance().getCookie(webView.getUrl()));
        }
        System.out.println("== cookies for " + domain + ": " + CookieManager.getInstance().getCookie(domain));

        // When the root has not been laid out and has zero size, a 320 by 470 size is used. Both
        // measure specs are exact.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() > 0 ? root.getWidth() : 320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight() > 0 ? root.getHeight() : 470, View.MeasureSpec.EXACTLY));
        Bitmap bitmap = Bitmap.createBitmap(root.getMeasuredWidth(), root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file path is relative to the working directory the run starts in.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen saved: target/start-screen.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        offline.shutdown();
    }

    /**
     * Walks the tree depth first and prints each visible view with its resource entry name, its
     * text if it is a TextView, and its size. A view that is not VISIBLE is skipped together with
     * its subtree and yields null. The first WebView found in preorder is returned. A WebView's
     * own children are not walked.
     */
    private static WebView print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            // getResourceEntryName throws for ids with no resource entry. The id is then left
            // empty.
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (Exception ignored) {
                id = "";
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text
                + " [" + view.getWidth() + "x" + view.getHeight() + "]");
        WebView found = view instanceof WebView ? (WebView) view : null;
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView child = print(group.getChildAt(i), indent + "  ");
                if (found == null) {
                    found = child;
                }
            }
        }
        return found;
    }
}
