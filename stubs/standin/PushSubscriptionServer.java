/*
 * Stand-in server (for tests and the launcher; not part of the app): the push subscription service
 * at BuildConfig.SUBSCRIPTION_URL, on okhttp's MockWebServer at 127.0.0.1. Reached through
 * interceptor(), handed to the okhttp client the app's NetworkUtils uses; it sends only that URL's
 * path here. Every answer is computed from the request: GET <path>?deviceToken=..&platform=..
 * with the session cookie "ssoid" of a session added with addSession links the token to that
 * session's account and answers the link as JSON; no known session gives 401, no token 400.
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class PushSubscriptionServer extends Dispatcher {

    private final MockWebServer mServer = new MockWebServer();
    private final String mPath;
    private final Map<String, Long> mAccountBySession = new HashMap<>();
    private final Map<String, Long> mAccountByToken = new HashMap<>();

    /** subscriptionUrl: the service's URL as the app knows it (its path is served here). */
    public PushSubscriptionServer(String subscriptionUrl) throws IOException {
        mPath = HttpUrl.parse(subscriptionUrl).encodedPath();
        mServer.setDispatcher(this);
        mServer.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** A logged-in session: its ssoid and the account it belongs to. */
    public synchronized void addSession(String ssoid, long accountId) {
        mAccountBySession.put(ssoid, accountId);
    }

    /** The account the push token is linked to, or null. */
    public synchronized Long linkedAccount(String deviceToken) {
        return mAccountByToken.get(deviceToken);
    }

    /** Sends the requests for the subscription URL's path, whatever their host, here. */
    public Interceptor interceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                HttpUrl url = chain.request().url();
                if (!url.encodedPath().equals(mPath)) {
                    return chain.proceed(chain.request());
                }
                HttpUrl local = url.newBuilder().scheme("http").host(mServer.getHostName()).port(mServer.getPort()).build();
                return chain.proceed(chain.request().newBuilder().url(local).build());
            }
        };
    }

    public void stop() throws IOException {
        mServer.shutdown();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        if (!url.encodedPath().equals(mPath) || !"GET".equals(request.getMethod())) {
            return new MockResponse().setResponseCode(404).setBody("no such service");
        }
        Long accountId = mAccountBySession.get(cookie(request.getHeader("Cookie"), "ssoid"));
        if (accountId == null) {
            return json(401, "error", "no session");
        }
        String token = url.queryParameter("deviceToken");
        if (token == null || token.isEmpty()) {
            return json(400, "error", "no deviceToken");
        }
        mAccountByToken.put(token, accountId);
        try {
            return new MockResponse().setHeader("Content-Type", "application/json").setBody(new JSONObject()
                    .put("deviceToken", token).put("platform", url.queryParameter("platform")).put("accountId", accountId).toString());
        } catch (JSONException e) {
            return json(500, "error", e.getMessage());
        }
    }

    private static MockResponse json(int code, String key, String value) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
                .setBody("{\"" + key + "\":" + JSONObject.quote(value) + "}");
    }

    private static String cookie(String header, String name) {
        if (header != null) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1];
                }
            }
        }
        return null;
    }
}
