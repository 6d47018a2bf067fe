/*
 * Checks push registration against two local servers. MarketingServer records the device
 * registrations the SDK sends. PushSubscriptionServer, reached through an interceptor added to the
 * app's OkHttp client, links push tokens to logged-in sessions. Registrations started by
 * FcmService are run by hand through runStartedRegistration, and async results are collected with
 * a time limit by register and link. Error cases replay canned replies from a MockWebServer and
 * compare the message each produces.
 */
package domain.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.torvaria.android.v1.Torvaria;
import com.torvaria.android.v1.TorvariaAsyncRunner;
import com.torvaria.android.v1.TorvariaException;
import com.valtero.BuildConfig;
import com.valtero.R;

import injection.modules.ApplicationModule;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.MarketingServer;
import standin.PushSubscriptionServer;
import ui.GameWrapperApplication;
import ui.main.presenters.Callback;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MarketingServer marketing;
    private PushSubscriptionServer subscription;

    @Before
    public void setUp() throws Exception {
        marketing = new MarketingServer();
        // The server accepts only integration keys added to it, so the app's own key from
        // resources is added here.
        marketing.addApp(context.getString(R.string.marketing_integration_key));
        Torvaria.getInstance().setMarketingHost(marketing.url());
        subscription = new PushSubscriptionServer(BuildConfig.SUBSCRIPTION_URL);
        // the okhttp client the app hands out, with the stand-in's interceptor
        ApplicationModule module = (ApplicationModule) GameWrapperApplication.getApplicationComponent();
        java.lang.reflect.Field client = ApplicationModule.class.getDeclaredField("okHttpClient");
        client.setAccessible(true);
        client.set(module, module.provideOkHttpClient().newBuilder().addInterceptor(subscription.interceptor()).build());
    }

    @After
    public void tearDown() throws Exception {
        marketing.stop();
        subscription.stop();
    }

    @Test
    public void newTokenIsRegisteredAtTheMarketingServer() throws Exception {
        String token = FirebaseInstanceId.getInstance().getToken();
        // onNewToken starts FirebaseRegistrationIntentService, which the next line runs by hand.
        Robolectric.buildService(FcmService.class).create().get().onNewToken(token);
        runStartedRegistration();
        assertEquals(1, marketing.awaitAnswered(1));
        assertEquals(context.getString(R.string.marketing_integration_key), marketing.device(token).get("mobileAppUuid"));
        // No session has been linked, so the registration carries no userKey.
        assertNull(marketing.device(token).get("userKey"));
    }

    @Test
    public void firstLoginLinksTheDeviceBeforeAnyRegistrationAndAnUnknownSessionIsRefused() throws Exception {
        String token = FirebaseInstanceId.getInstance().getToken();
        // An unknown session is refused with HTTP 401, and the token stays unlinked.
        assertTrue(link("sso-unknown").startsWith("java.io.IOException: HTTP 401"));
        assertNull(subscription.linkedAccount(token));

        subscription.addSession("sso-1", 42);
        // Once the session exists for account 42, the answer names the token and the token is
        // linked to 42.
        assertTrue(link("sso-1").contains(token));
        assertEquals(Long.valueOf(42), subscription.linkedAccount(token));
    }

    @Test
    public void sameRegistrationIsSentOnceWhateverTheParameterOrder() throws Exception {
        Marketing.runner(context);
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("a", 1);
        params.put("b", "two");
        Torvaria.getInstance().registerDevice("token-2", "7", params, context);
        // Removing and putting a again moves it to the end, so the second call's map iterates b
        // then a with the same content.
        params.remove("a");
        params.put("a", 1);
        Torvaria.getInstance().registerDevice("token-2", "7", params, context);
        // Only one request reaches the server for the two calls.
        assertEquals(1, marketing.awaitAnswered(1));
        assertEquals("{\"a\":1,\"b\":\"two\"}", marketing.device("token-2").get("additionalParams"));
    }

    @Test
    public void serverErrorsAndMalformedRepliesReachTheListener() throws Exception {
        TorvariaAsyncRunner runner = Marketing.runner(context);
        // The token is null, which gives the missing-parameter message.
        assertEquals("A parameter is missing", register(runner));

        MockWebServer server = new MockWebServer();
        // Replies are served in queue order, one per register call below: Error=1, a non-numeric
        // Error value, an empty body and HTTP 500, each mapped to its own message.
        server.enqueue(new MockResponse().setBody("Error=1"));
        server.enqueue(new MockResponse().setBody("Error=x"));
        server.enqueue(new MockResponse().setBody(""));
        server.enqueue(new MockResponse().setResponseCode(500));
        // url("/") gives the MockWebServer's base address with a trailing slash.
        Torvaria.getInstance().setMarketingHost(server.url("/").toString());
        assertEquals("Torvaria doesn't know this integration key (application uuid)", register(runner));
        assertEquals("Misformated request", register(runner));
        assertEquals("The server returned a malformed response", register(runner));
        assertEquals("The HTTP server returned an HTTP error code: Server Error", register(runner));
        server.shutdown();
    }

    /** Registers without a token; gives what reached the listener. */
    private String register(TorvariaAsyncRunner runner) throws InterruptedException {
        // With capacity one, a second callback would make add throw; poll waits at most 10 seconds
        // and gives null if no callback came.
        final BlockingQueue<String> outcome = new ArrayBlockingQueue<>(1);
        runner.registerDevice(null, "7", null, context, new TorvariaAsyncRunner.RequestListener() {
            @Override
            public void onComplete(String response, Object state) {
                outcome.add("complete");
            }

            @Override
            public void onTorvariaException(TorvariaException e, Object state) {
                outcome.add(e.getMessage());
            }

            @Override
            public void onIOException(IOException e, Object state) {
                outcome.add(e.toString());
            }
        });
        return outcome.poll(10, TimeUnit.SECONDS);
    }

    private void runStartedRegistration() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FirebaseRegistrationIntentService.class.getName(), intent.getComponent().getClassName());
        // Runs the intent's work on this thread by calling onHandleIntent directly, not on the
        // service's worker thread.
        Robolectric.buildService(FirebaseRegistrationIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    /** Links the push token to the session; gives the answer or the error. */
    private static String link(String ssoid) throws InterruptedException {
        // An array slot lets the anonymous callback store the result, since captured locals must
        // be effectively final.
        final String[] outcome = new String[1];
        GameWrapperApplication.getApplicationComponent().provideNssSubscribe().doLink(ssoid, new Callback<String>() {
            @Override
            public void onSuccess(String result) {
                outcome[0] = result;
            }

            @Override
            public void onError(Throwable e) {
                outcome[0] = e.toString();
            }
        });
        // Up to 500 rounds of 20 ms, about 10 seconds, idling the main looper each round so
        // callbacks posted there run; gives null if none arrived.
        for (int i = 0; i < 500 && outcome[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return outcome[0];
    }
}
