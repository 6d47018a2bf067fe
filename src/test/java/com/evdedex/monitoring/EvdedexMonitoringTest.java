/*
 * Runs the monitoring API end to end through EvdeDex.initialize against a local
 * EvdeDexMonitoringServer reached through an OkHttp interceptor. It checks engagement lookups, SDE
 * sends, error types and logout. Before each test the server starts with brand 4711 and one
 * campaign for section poker, and after each test the SDK logs out and the server stops. Callbacks
 * push into results, and awaitResult idles the main looper until something arrives, so answers
 * posted to the main thread get delivered.
 */
package com.evdedex.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.evdedex.infra.InitEvdeDexProperties;
import com.evdedex.infra.Interceptors;
import com.evdedex.infra.MonitoringInitParams;
import com.evdedex.infra.callbacks.InitEvdeDexCallBack;
import com.evdedex.infra.managers.PreferenceManager;
import com.evdedex.messaging.sdk.api.EvdeDex;
import com.evdedex.messaging.sdk.api.callbacks.LogoutEvdeDexCallback;
import com.evdedex.monitoring.model.LPMonitoringIdentity;
import com.evdedex.monitoring.sdk.api.EvdedexMonitoring;
import com.evdedex.monitoring.sdk.callbacks.MonitoringErrorType;
import com.evdedex.monitoring.sdk.callbacks.SdeCallback;
import com.evdedex.monitoring.sdk.responses.LPEngagementResponse;
import com.evdedex.monitoring.sdk.responses.LPSdeResponse;
import com.evdedex.sdk.MonitoringParams;
import com.evdedex.sdk.callbacks.EngagementCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.EvdeDexMonitoringServer;

@RunWith(RobolectricTestRunner.class)
public class EvdedexMonitoringTest {
    private final EvdeDexMonitoringServer server = new EvdeDexMonitoringServer();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds init and logout markers, responses and error types; readers always take the oldest
     * entry.
     */
    private final List<Object> results = new ArrayList<>();
    /**
     * Set only by a successful engagement callback so the test can check which thread it ran on.
     */
    private boolean onMainThread;

    @Before
    public void setUp() throws Exception {
        server.start();
        server.addBrand("4711");
        server.setCampaign("poker", 31, 42, "ctx-poker");
    }

    @After
    public void tearDown() throws Exception {
        // The last test shows logout leaves the SDK uninitialised, so each test starts over.
        EvdeDex.logOut(context, "4711", "app", new Logout());
        server.stop();
    }

    /** Starts the SDK against the stand-in, after the given interceptors. */
    private void initialize(String brandId, Interceptor... first) {
        InitEvdeDexProperties properties = new InitEvdeDexProperties(brandId, context.getPackageName(),
                new MonitoringInitParams("install-1"), new InitEvdeDexCallBack() {
            @Override
            public void onInitSucceed() {
                results.add("init");
            }

            @Override
            public void onInitFailed(Exception e) {
                results.add(e);
            }
        });
        // The caller's interceptors come before the server's, so they can answer a request before
        // it reaches the server.
        List<Interceptor> interceptors = new ArrayList<>(Arrays.asList(first));
        interceptors.add(server.interceptor());
        properties.setInterceptors(new Interceptors(interceptors));
        EvdeDex.initialize(context, properties);
        // Checked with no waiting, so the init callback is expected to have run by the time
        // initialize returns.
        assertEquals("init", results.remove(0));
    }

    private Object getEngagement(List<LPMonitoringIdentity> identities, String... sections) throws Exception {
        // Passes a null first argument, the requested sections as a JSON array and one ctmrinfo
        // entry.
        EvdedexMonitoring.getEngagement(context, identities,
                new MonitoringParams(null, new JSONArray(sections), new JSONArray("[{\"type\":\"ctmrinfo\"}]")),
                new EngagementCallback() {
                    @Override
                    public void onSuccess(LPEngagementResponse response) {
                        onMainThread = Looper.myLooper() == Looper.getMainLooper();
                        results.add(response);
                    }

                    @Override
                    public void onError(MonitoringErrorType errorType, Exception exception) {
                        results.add(errorType);
                    }
                });
        return awaitResult();
    }

    /**
     * Polls for up to 10 seconds; if nothing arrives, remove(0) throws IndexOutOfBoundsException
     * and fails the test.
     */
    private Object awaitResult() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return results.remove(0);
    }

    private static List<LPMonitoringIdentity> identity(String customerId) {
        List<LPMonitoringIdentity> identities = new ArrayList<>();
        identities.add(new LPMonitoringIdentity(customerId, "https://issuer.test"));
        return identities;
    }

    @Test
    public void getEngagementFetchesCsdsOnceAndReturnsTheSectionsCampaign() throws Exception {
        initialize("4711");

        LPEngagementResponse first = (LPEngagementResponse) getEngagement(identity("c-1"), "poker");
        assertTrue(onMainThread);
        // The server's numeric campaign 31 and engagement 42 come back as strings.
        assertEquals("31", first.getEngagementDetailsList().get(0).getCampaignId());
        assertEquals("42", first.getEngagementDetailsList().get(0).getEngagementId());
        assertEquals("ctx-poker", first.getEngagementDetailsList().get(0).getContextId());

        // Section casino has no campaign, so the list is empty but the visitor and session carry
        // over, and the base URI lookup was made only once across both calls.
        LPEngagementResponse second = (LPEngagementResponse) getEngagement(identity("c-1"), "casino");
        assertEquals(first.getVisitorId(), second.getVisitorId());
        assertEquals(first.getSessionId(), second.getSessionId());
        assertTrue(second.getEngagementDetailsList().isEmpty());
        assertEquals(1, server.getCsdsRequestCount());
        assertEquals(first.getSessionId(), MonitoringFactory.INSTANCE.getMonitoring().getParamsCache().getSessionId());
    }

    @Test
    public void getEngagementErrorsReachTheCallback() throws Exception {
        // Before initialize, the callback gets NOT_INITIALIZED.
        assertEquals(MonitoringErrorType.NOT_INITIALIZED, getEngagement(identity("c-1"), "poker"));

        initialize("4711");
        // A null identity list gives REQUEST_ERROR.
        assertEquals(MonitoringErrorType.REQUEST_ERROR, getEngagement(null, "poker"));

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the next call fail with NO_NETWORK.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(MonitoringErrorType.NO_NETWORK, getEngagement(identity("c-1"), "poker"));
    }

    @Test
    public void unknownBrandIsACsdsError() throws Exception {
        // Brand 9999 was never added to the server, so its base URI lookup fails as CSDS_ERROR.
        initialize("9999");
        assertEquals(MonitoringErrorType.CSDS_ERROR, getEngagement(identity("c-1"), "poker"));
    }

    @Test
    public void unreadableCsdsAnswersAreCsdsErrors() throws Exception {
        // Held in an array so the anonymous interceptor can see the body change between calls.
        final String[] csdsBody = {"<html>busy</html>"};
        initialize("4711", new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // Only the base URI request gets the fake body; every other request continues down
                // the chain to the server.
                if (!chain.request().url().encodedPath().endsWith("baseURI.json")) {
                    return chain.proceed(chain.request());
                }
                return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                        .body(ResponseBody.create(MediaType.parse("application/json"), csdsBody[0])).build();
            }
        });
        assertEquals(MonitoringErrorType.CSDS_ERROR, getEngagement(identity("c-1"), "poker"));
        // Valid JSON with no services is still a CSDS error.
        csdsBody[0] = "{\"services\":[]}";
        assertEquals(MonitoringErrorType.CSDS_ERROR, getEngagement(identity("c-1"), "poker"));
    }

    @Test
    public void sendSdeReportsTheAttributesForTheIdentity() throws Exception {
        initialize("4711");
        SdeCallback callback = new SdeCallback() {
            @Override
            public void onSuccess(LPSdeResponse response) {
                results.add(response);
            }

            @Override
            public void onError(MonitoringErrorType errorType, Exception error) {
                results.add(errorType);
            }
        };
        MonitoringParams params = new MonitoringParams("page-7", null, new JSONArray("[{\"type\":\"purchase\",\"total\":5}]"));

        // An empty identity list is reported as PARAMETER_MISSING.
        com.evdedex.monitoring.MonitoringFactory.INSTANCE.sendSde(context, new ArrayList<LPMonitoringIdentity>(), params, callback);
        assertEquals(MonitoringErrorType.PARAMETER_MISSING, awaitResult());

        com.evdedex.monitoring.MonitoringFactory.INSTANCE.sendSde(context, identity("c-2"), params, callback);
        LPSdeResponse response = (LPSdeResponse) awaitResult();
        assertEquals("page-7", response.getPageId());
        // The server keeps SDEs per visitor id, and the first one stored for this visitor is the
        // purchase sent above.
        assertEquals("purchase", server.getSdes(response.getVisitorId()).getJSONObject(0).getString("type"));
    }

    @Test
    public void logOutClearsTheCacheAndStoredValues() throws Exception {
        initialize("4711");
        getEngagement(identity("c-1"), "poker");

        EvdeDex.logOut(context, "4711", "app", new Logout());
        assertEquals("logout", results.remove(0));
        // Logout removes this brand's stored session id and smt values.
        assertNull(PreferenceManager.getInstance().getStringValue("sessionIdKey", "4711", null));
        assertNull(PreferenceManager.getInstance().getStringValue("smt", "4711", null));
        assertEquals(MonitoringErrorType.NOT_INITIALIZED, getEngagement(identity("c-1"), "poker"));
    }

    /**
     * Records the logout outcome in results so tests can assert it.
     */
    private class Logout implements LogoutEvdeDexCallback {
        @Override
        public void onLogoutSucceed() {
            results.add("logout");
        }

        @Override
        public void onLogoutFailed() {
            results.add("logout failed");
        }
    }
}
