/*
 * Stand-in server (for tests and the launcher; not part of the app): the chat SDK's domain
 * service (CSDS, baseURI.json per brand, the chat socket's among them) and its monitoring service (engagement and SDE report),
 * on okhttp's MockWebServer at 127.0.0.1. The SDK reaches it through the okhttp interceptor from
 * interceptor(), handed in at SDK start. Every answer is computed from the request: service
 * domains per known brand, one visitor per identity, one session per visitor, campaigns chosen
 * by the sections (entryPoints) sent, from the table the caller fills with setCampaign.
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvdeDexMonitoringServer extends Dispatcher {

    private static final String[] SERVICES = {"smt", "loggos", "idp", "asyncMessagingEnt", "pusher", "swift"};

    private final MockWebServer mServer = new MockWebServer();
    private final Set<String> mBrands = new HashSet<>();
    private final Map<String, JSONObject> mCampaignsBySection = new HashMap<>();
    private final Map<String, String> mVisitorByIdentity = new HashMap<>();
    private final Map<String, String> mSessionByVisitor = new HashMap<>();
    private final Map<String, JSONArray> mSdesByVisitor = new HashMap<>();
    private int mCsdsRequestCount;
    private int mNextId;

    public void start() throws IOException {
        mServer.setDispatcher(this);
        mServer.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public void stop() throws IOException {
        mServer.shutdown();
    }

    public synchronized void addBrand(String brandId) {
        mBrands.add(brandId);
    }

    /** Pages showing this section get this campaign's engagement. */
    public synchronized void setCampaign(String section, long campaignId, long engagementId, String contextId) {
        try {
            mCampaignsBySection.put(section, new JSONObject().put("campaignId", String.valueOf(campaignId))
                    .put("engagementId", String.valueOf(engagementId)).put("contextId", contextId));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized int getCsdsRequestCount() {
        return mCsdsRequestCount;
    }

    /** SDEs reported so far for a visitor. */
    public synchronized JSONArray getSdes(String visitorId) {
        return mSdesByVisitor.get(visitorId);
    }

    /** Sends every request of the SDK, whatever its host, to this server (path and query kept). */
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
        List<String> path = request.getRequestUrl().pathSegments();
        try {
            if (path.size() == 5 && path.get(0).equals("csdr") && path.get(4).equals("baseURI.json")) {
                return csds(path.get(2));
            }
            if (path.size() == 5 && path.get(0).equals("api") && path.get(3).equals("app")
                    && "POST".equals(request.getMethod())) {
                if (!mBrands.contains(path.get(2))) {
                    return new MockResponse().setResponseCode(404).setBody("unknown account");
                }
                JSONObject body = new JSONObject(request.getBody().readUtf8());
                if (path.get(4).equals("engagement")) {
                    return monitoring(body, true);
                }
                if (path.get(4).equals("report")) {
                    return monitoring(body, false);
                }
            }
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(400).setBody("bad request: " + e.getMessage());
        }
        return new MockResponse().setResponseCode(404).setBody("no such service");
    }

    private MockResponse csds(String brandId) throws JSONException {
        mCsdsRequestCount++;
        JSONArray baseUris = new JSONArray();
        if (mBrands.contains(brandId)) {
            for (String service : SERVICES) {
                baseUris.put(new JSONObject().put("service", service).put("baseURI", service + "." + brandId + ".test"));
            }
        }
        return json(new JSONObject().put("baseURIs", baseUris));
    }

    private MockResponse monitoring(JSONObject body, boolean engagement) throws JSONException {
        JSONArray identities = body.optJSONArray("identities");
        String visitorId;
        if (identities != null && identities.length() > 0) {
            JSONObject identity = identities.getJSONObject(0);
            String key = identity.optString("iss") + "|" + identity.optString("sub");
            visitorId = mVisitorByIdentity.get(key);
            if (visitorId == null) {
                visitorId = "V" + (++mNextId);
                mVisitorByIdentity.put(key, visitorId);
            }
        } else if (mSessionByVisitor.containsKey(body.optString("visitorId"))) {
            visitorId = body.optString("visitorId");
        } else {
            return new MockResponse().setResponseCode(400).setBody("no identity and no known visitor");
        }
        String sessionId = mSessionByVisitor.get(visitorId);
        if (sessionId == null) {
            sessionId = "S" + (++mNextId);
            mSessionByVisitor.put(visitorId, sessionId);
        }
        String pageId = body.has("pageId") ? body.getString("pageId") : "P" + (++mNextId);
        JSONObject reply = new JSONObject().put("sessionId", sessionId).put("visitorId", visitorId).put("pageId", pageId);

        if (engagement) {
            JSONArray details = new JSONArray();
            JSONArray sections = body.optJSONArray("entryPoints");
            for (int i = 0; sections != null && i < sections.length(); i++) {
                JSONObject campaign = mCampaignsBySection.get(sections.optString(i));
                if (campaign != null) {
                    details.put(new JSONObject(campaign.toString()).put("engagementRevision", "1").put("status", "ONLINE")
                            .put("conversationId", "").put("connectorId", ""));
                }
            }
            reply.put("engagementDetails", details);
        } else {
            JSONArray sdes = body.optJSONArray("engagementAttributes");
            JSONArray kept = mSdesByVisitor.containsKey(visitorId) ? mSdesByVisitor.get(visitorId) : new JSONArray();
            for (int i = 0; sdes != null && i < sdes.length(); i++) {
                kept.put(sdes.get(i));
            }
            mSdesByVisitor.put(visitorId, kept);
        }
        return json(reply);
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }
}
