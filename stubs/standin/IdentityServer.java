/*
 * Stand-in server (for tests; not part of the app): the identity (sign-in) service's PIN hash
 * API, api/storepinhash and api/deletepinhash, on okhttp's MockWebServer at 127.0.0.1. The app
 * reaches it through the okhttp interceptor from interceptor(), put on the client the application
 * component provides. Answers are computed from the LoginObject JSON posted: a store with a known
 * session (addSession), a UDI and a hash keeps the hash under the UDI and answers "OK"; a delete
 * with a known session and a kept UDI drops it and answers "OK"; anything else is refused
 * ("INVALID_SESSION_INFORMATION" or "PIN_NOT_FOUND").
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentityServer extends Dispatcher {

    private final MockWebServer mServer = new MockWebServer();
    private final Set<String> mSessions = new HashSet<>();
    private final Map<String, String> mHashByUdi = new HashMap<>();

    public void start() throws IOException {
        mServer.setDispatcher(this);
        mServer.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public void stop() throws IOException {
        mServer.shutdown();
    }

    /** A signed-in session token (the SSOID) the service accepts. */
    public synchronized void addSession(String sessionToken) {
        mSessions.add(sessionToken);
    }

    /** The PIN hash kept for a UDI, or null. */
    public synchronized String hashFor(String udi) {
        return mHashByUdi.get(udi);
    }

    /** Sends every request of the client to this server, keeping its path and query. */
    public Interceptor interceptor() {
        return new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                HttpUrl url = chain.request().url().newBuilder().scheme("http")
                        .host(mServer.getHostName()).port(mServer.getPort()).build();
                return chain.proceed(chain.request().newBuilder().url(url).build());
            }
        };
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        final String path = request.getRequestUrl().encodedPath();
        if (!"POST".equals(request.getMethod()) || !path.startsWith("/api/")) {
            return new MockResponse().setResponseCode(404);
        }
        final JSONObject in;
        try {
            in = new JSONObject(request.getBody().readUtf8());
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(400);
        }
        final String session = in.optString("sessionToken", null);
        final String udi = in.optString("udi", null);
        final String hash = in.optString("pinHash", null);
        final String status;
        if (session == null || !mSessions.contains(session)) {
            status = "INVALID_SESSION_INFORMATION";
        } else if (path.equals("/api/storepinhash")) {
            if (udi == null || hash == null) {
                status = "INPUT_VALIDATION_ERROR";
            } else {
                mHashByUdi.put(udi, hash);
                status = "OK";
            }
        } else if (path.equals("/api/deletepinhash")) {
            status = udi != null && mHashByUdi.remove(udi) != null ? "OK" : "PIN_NOT_FOUND";
        } else {
            return new MockResponse().setResponseCode(404);
        }
        try {
            final JSONObject out = new JSONObject().put("authenticationStatus", status);
            if ("OK".equals(status)) {
                out.put("accountId", "account-" + Integer.toHexString(session.hashCode()));
            }
            return new MockResponse().setHeader("Content-Type", "application/json").setBody(out.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
