/*
 * Stand-in server (for tests and the launcher; not part of the app): the chat SDK's messaging
 * service (a WebSocket at /ws_api/account/<brand>/messaging/consumer) and the app backend's OAuth
 * endpoint (/api/oauth2/auth on ccc.<domain>), on okhttp's MockWebServer at 127.0.0.1. Reached
 * through interceptor(), which sends only those two paths here (hand it in after interceptors
 * that send everything elsewhere). Every answer is computed from the
 * request: OAuth gives a fresh token for a session cookie the caller registered with addUser
 * (else UNAUTHENTICATED with a login redirect); the socket accepts only live tokens (else HTTP
 * 401, or close code 4401 once expireTokens() is called); conversations, sequences, publish,
 * query, subscriptions (the events from the asked sequence at once, then those published) and
 * resolve are kept per consumer; the caller drives the agent's side with agentSend. Also
 * answered: clock, user profiles (get/set), unsubscribe, CSAT and TTR fields, push device
 * register/unregister (/api/account/...), secure form upload tokens, and signed URLs: to download
 * files put with putFile or uploaded, served at their paths, and to upload a file with PUT.
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvdeDexChatServer extends Dispatcher {

    public static final String ISSUER = "https://issuer.test";
    private static final String AGENT_ID = "agent-1";

    private final MockWebServer mServer = new MockWebServer();
    private final Map<String, String> mCustomerBySession = new HashMap<>();
    private final Map<String, String> mCustomerByToken = new HashMap<>();
    private final Map<String, Conversation> mConversations = new LinkedHashMap<>();
    private final List<Connection> mConnections = new ArrayList<>();
    private final Map<String, Connection> mSubscriptions = new HashMap<>();
    private final Map<String, JSONObject> mProfiles = new HashMap<>();
    private final List<String> mPushRegistrations = new ArrayList<>();
    /**
     * One counter feeds the tokens, subscriptions, conversations and upload forms, so ids are
     * unique across kinds but not consecutive within one.
     */
    private int mNextId;
    private final Map<String, byte[]> mFiles = new java.util.concurrent.ConcurrentHashMap<>();
    /** Paths a signed PUT may put a file at. */
    private final Set<String> mUploads = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private static class Conversation {
        final String id;
        final String brandId;
        final String consumerId;
        final JSONObject campaignInfo;
        final List<JSONObject> events = new ArrayList<>();
        final List<Integer> readSequences = new ArrayList<>();
        final Map<String, JSONObject> fields = new HashMap<>();
        final long startTs = System.currentTimeMillis();
        boolean closed;

        Conversation(String id, String brandId, String consumerId, JSONObject campaignInfo) {
            this.id = id;
            this.brandId = brandId;
            this.consumerId = consumerId;
            this.campaignInfo = campaignInfo;
        }
    }

    private class Connection extends WebSocketListener {
        final String consumerId;
        final String brandId;
        WebSocket socket;
        boolean conversationsSubscribed;
        final List<String> subscribedConversations = new ArrayList<>();

        Connection(String consumerId, String brandId) {
            this.consumerId = consumerId;
            this.brandId = brandId;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // A connection dropped by expireTokens between the upgrade and the open has no socket
            // yet, so it is closed here once it opens.
            synchronized (EvdeDexChatServer.this) {
                socket = webSocket;
                if (!mConnections.contains(this)) {
                    webSocket.close(4401, "token expired");
                }
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            synchronized (EvdeDexChatServer.this) {
                try {
                    onRequest(this, new JSONObject(text));
                } catch (JSONException e) {
                    webSocket.send("{\"kind\":\"resp\",\"code\":400,\"type\":\"StringResponse\",\"body\":\"bad json\"}");
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, reason);
            gone();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            gone();
        }

        private void gone() {
            synchronized (EvdeDexChatServer.this) {
                mConnections.remove(this);
            }
        }
    }

    public void start() throws IOException {
        mServer.setDispatcher(this);
        mServer.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public void stop() throws IOException {
        synchronized (this) {
            for (Connection connection : new ArrayList<>(mConnections)) {
                if (connection.socket != null) {
                    connection.socket.close(1001, "server stops");
                }
            }
        }
        mServer.shutdown();
    }

    /** A logged-in web session (ssoid cookie) of a customer. */
    public synchronized void addUser(String ssoid, String customerId) {
        mCustomerBySession.put(ssoid, customerId);
    }

    /** A token the socket accepts for the customer (what OAuth gives a logged-in session). */
    public synchronized String issueToken(String customerId) {
        String token = "tok-" + customerId + "-" + (++mNextId);
        mCustomerByToken.put(token, customerId);
        return token;
    }

    /** Every token given so far stops working; open sockets are closed with 4401. */
    public synchronized void expireTokens() {
        mCustomerByToken.clear();
        for (Connection connection : new ArrayList<>(mConnections)) {
            if (connection.socket != null) {
                connection.socket.close(4401, "token expired");
            }
            mConnections.remove(connection);
        }
    }

    public synchronized int getOpenSocketCount() {
        return mConnections.size();
    }

    public synchronized List<String> getConversationIds() {
        return new ArrayList<>(mConversations.keySet());
    }

    public synchronized boolean isClosed(String conversationId) {
        return mConversations.get(conversationId).closed;
    }

    public synchronized JSONObject getCampaignInfo(String conversationId) {
        return mConversations.get(conversationId).campaignInfo;
    }

    /** The conversation's messages in sequence order, as "sequence:role:text". */
    public synchronized List<String> getMessages(String conversationId) {
        List<String> messages = new ArrayList<>();
        for (JSONObject event : mConversations.get(conversationId).events) {
            messages.add(event.optInt("sequence") + ":" + event.optJSONObject("originatorMetadata").optString("role")
                    + ":" + event.optJSONObject("event").optString("message"));
        }
        return messages;
    }

    /** The conversation's field as the consumer last set it (CSATRate, TTRField), or null. */
    public synchronized JSONObject getField(String conversationId, String field) {
        return mConversations.get(conversationId).fields.get(field);
    }

    /** The device tokens registered for push, as "consumer:appId:deviceToken". */
    public synchronized List<String> getPushRegistrations() {
        return new ArrayList<>(mPushRegistrations);
    }

    public synchronized List<Integer> getReadSequences(String conversationId) {
        return new ArrayList<>(mConversations.get(conversationId).readSequences);
    }

    /** The agent writes in the conversation (text, or a JSONObject of structured content); subscribed sockets get the event. */
    public synchronized int agentSend(String conversationId, Object text) throws JSONException {
        Conversation conversation = mConversations.get(conversationId);
        JSONObject event = addEvent(conversation, AGENT_ID, "ASSIGNED_AGENT", null, text);
        push(conversation, event);
        return event.getInt("sequence");
    }

    /** Sends the SDK's socket and OAuth requests, whatever their host, here (path and query kept). */
    public Interceptor interceptor() {
        return new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                HttpUrl url = chain.request().url();
                if (!url.encodedPath().startsWith("/ws_api/") && !url.encodedPath().equals("/api/oauth2/auth")
                        && !url.encodedPath().matches("/api/account/[^/]+/device/[^/]+") && !mFiles.containsKey(url.encodedPath()) && !mUploads.contains(url.encodedPath())) {
                    return chain.proceed(chain.request());
                }
                HttpUrl local = url.newBuilder().scheme("http").host(mServer.getHostName()).port(mServer.getPort()).build();
                return chain.proceed(chain.request().newBuilder().url(local).build());
            }
        };
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        List<String> path = url.pathSegments();
        try {
            if (url.encodedPath().equals("/api/oauth2/auth")) {
                return oauth(request, url);
            }
            if (request.getMethod().equals("PUT") && mUploads.contains(url.encodedPath())) {
                // The signature hashes the path and this server's port, so a URL signed before a
                // restart on another port fails with 401.
                if (!signature(url.encodedPath()).equals(url.queryParameter("temp_url_sig"))) {
                    return new MockResponse().setResponseCode(401).setBody("signature not valid");
                }
                mFiles.put(url.encodedPath(), request.getBody().readByteArray());
                return new MockResponse().setResponseCode(201);
            }
            if (mFiles.containsKey(url.encodedPath())) {
                return url.queryParameter("temp_url_sig") != null && url.queryParameter("temp_url_sig").equals(signature(url.encodedPath()))
                        ? new MockResponse().setBody(new okio.Buffer().write(mFiles.get(url.encodedPath())))
                        : new MockResponse().setResponseCode(401).setBody("signature not valid");
            }
            if (path.size() == 5 && path.get(0).equals("api") && path.get(3).equals("device")) {
                return push(request, path.get(4));
            }
            if (path.size() == 5 && path.get(0).equals("ws_api") && path.get(3).equals("messaging")) {
                String authorization = request.getHeader("Authorization");
                // The socket takes a "jwt " token, while the push endpoints take "Bearer ".
                String token = authorization != null && authorization.startsWith("jwt ") ? authorization.substring(4) : null;
                String consumerId = mCustomerByToken.get(token);
                if (consumerId == null) {
                    return new MockResponse().setResponseCode(401).setBody("token not valid");
                }
                Connection connection = new Connection(consumerId, path.get(2));
                mConnections.add(connection);
                return new MockResponse().withWebSocketUpgrade(connection);
            }
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(500).setBody(e.getMessage());
        }
        return new MockResponse().setResponseCode(404).setBody("no such service");
    }

    /** Push service: register or unregister the device token of the consumer whose live token authorizes. */
    private MockResponse push(RecordedRequest request, String action) throws JSONException {
        String authorization = request.getHeader("Authorization");
        String consumerId = authorization != null && authorization.startsWith("Bearer ") ? mCustomerByToken.get(authorization.substring(7)) : null;
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        if (consumerId == null || !consumerId.equals(body.optString("consumerId"))) {
            return new MockResponse().setResponseCode(401).setBody("not authorized");
        }
        String registration = consumerId + ":" + body.optString("appId") + ":" + body.optString("deviceToken");
        if (action.equals("register") && !mPushRegistrations.contains(registration)) {
            mPushRegistrations.add(registration);
        } else if (!(action.equals("unregister") && mPushRegistrations.remove(registration))) {
            return new MockResponse().setResponseCode(404).setBody("nothing to " + action);
        }
        return new MockResponse().setBody("{}");
    }

    private MockResponse oauth(RecordedRequest request, HttpUrl url) throws JSONException {
        String ssoid = null;
        String cookie = request.getHeader("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("ssoid")) {
                    ssoid = pair[1];
                }
            }
        }
        String customerId = mCustomerBySession.get(ssoid);
        JSONObject reply = new JSONObject();
        // A session cookie without a client_id query also gets the login redirect.
        if (customerId == null || url.queryParameter("client_id") == null) {
            reply.put("status", "UNAUTHENTICATED").put("errorCode", "NO_SESSION")
                    .put("redirectUrl", "https://" + url.host() + "/login?redirect_uri=" + url.queryParameter("redirect_uri"));
        } else {
            String token = issueToken(customerId);
            reply.put("status", "SUCCESS").put("token", token).put("attributes", new JSONObject().put("issuer", ISSUER)
                    .put("sdes", new JSONArray().put(new JSONObject().put("type", "ctmrinfo")
                            .put("info", new JSONObject().put("customerId", customerId)))));
        }
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(reply.toString());
    }

    private void onRequest(Connection connection, JSONObject request) throws JSONException {
        long id = request.getLong("id");
        String type = request.getString("type");
        JSONObject body = request.optJSONObject("body");
        switch (type) {
            case "cqm.SubscribeExConversations": {
                connection.conversationsSubscribed = true;
                String subscriptionId = "sub-" + (++mNextId);
                mSubscriptions.put(subscriptionId, connection);
                reply(connection, id, 200, "cqm.SubscribeExConversationsResponse", new JSONObject().put("subscriptionId", subscriptionId));
                return;
            }
            case "cqm.UnsubscribeExConversations": {
                Connection subscriber = mSubscriptions.remove(body.optString("subscriptionId"));
                if (subscriber == null || !subscriber.consumerId.equals(connection.consumerId)) {
                    reply(connection, id, 400, "StringResponse", "no such subscription");
                    return;
                }
                subscriber.conversationsSubscribed = false;
                reply(connection, id, 200, "StringResponse", "OK");
                return;
            }
            case "GetClock":
                reply(connection, id, 200, "GetClockResponse", new JSONObject().put("currentTime", System.currentTimeMillis()));
                return;
            case "userprofile.GetUserProfile": {
                String userId = request.optString("body");
                // An empty body asks for the caller's own profile.
                JSONObject profile = profile(userId.isEmpty() ? connection.consumerId : userId);
                if (profile == null) {
                    reply(connection, id, 404, "StringResponse", "no such user");
                } else {
                    reply(connection, id, 200, "userprofile.GetUserProfileResponse", profile);
                }
                return;
            }
            case "userprofile.SetUserProfile":
                mProfiles.put(connection.consumerId, new JSONObject(body.toString()).put("userId", connection.consumerId));
                reply(connection, id, 200, "StringResponse", "OK");
                return;
            case "cm.ConsumerRequestConversation":
                for (Conversation open : mConversations.values()) {
                    if (open.consumerId.equals(connection.consumerId) && !open.closed) {
                        reply(connection, id, 400, "StringResponse", "consumer already has an open conversation");
                        return;
                    }
                }
                Conversation conversation = new Conversation("conv-" + (++mNextId), body.getString("brandId"), connection.consumerId,
                        body.optJSONObject("campaignInfo"));
                mConversations.put(conversation.id, conversation);
                reply(connection, id, 200, "cm.RequestConversationResponse", new JSONObject().put("conversationId", conversation.id));
                return;
            case "ms.GenerateUploadToken": {
                JSONObject uploadable = body.getJSONObject("uploadable");
                if (owned(connection, uploadable.getString("dialogId")) == null) {
                    reply(connection, id, 400, "StringResponse", "conversation not found");
                    return;
                }
                String form = uploadable.getString("dialogId") + ":" + uploadable.optString("invitationId") + ":" + (++mNextId);
                reply(connection, id, 200, "ms.UploadToken", new JSONObject().put("token", new JSONObject()
                        .put("type", uploadable.getString("type")).put("readOtk", "read-" + form).put("writeOtk", "write-" + form)));
                return;
            }
            case "ms.GenerateURL": {
                String relativePath = body.getString("relativePath");
                if ("PUT".equals(body.optString("method"))) {
                    mUploads.add(relativePath);
                } else if (!mFiles.containsKey(relativePath)) {
                    reply(connection, id, 400, "StringResponse", "no file " + relativePath);
                    return;
                }
                reply(connection, id, 200, ".ams.ms.BaseGenerateURL$Response", new JSONObject().put("relativePath", relativePath)
                        .put("queryParams", new JSONObject().put("temp_url_sig", signature(relativePath))));
                return;
            }
            case "ms.PublishEvent":
                publish(connection, id, body);
                return;
            case ".ams.ms.QueryMessages": {
                Conversation queried = owned(connection, body.getString("dialogId"));
                if (queried == null) {
                    reply(connection, id, 404, "StringResponse", "no such conversation");
                    return;
                }
                // newerThanSequence is inclusive and olderThanSequence exclusive. maxQuantity
                // keeps the first matches in sequence order, e.g. newer 2, older 5 and max 2 give
                // sequences 2 and 3.
                long newer = body.optLong("newerThanSequence", 0);
                long older = body.optLong("olderThanSequence", Long.MAX_VALUE);
                int max = body.optInt("maxQuantity", Integer.MAX_VALUE);
                JSONArray events = new JSONArray();
                for (JSONObject event : queried.events) {
                    int sequence = event.getInt("sequence");
                    if (sequence >= newer && sequence < older && events.length() < max) {
                        events.put(event);
                    }
                }
                reply(connection, id, 200, ".ams.ms.QueryMessages$Response", events);
                return;
            }
            case "ms.SubscribeMessagingEvents": {
                Conversation subscribed = owned(connection, body.getString("dialogId"));
                if (subscribed == null) {
                    reply(connection, id, 404, "StringResponse", "no such conversation");
                    return;
                }
                connection.subscribedConversations.add(subscribed.id);
                // The response goes before the replay. A missing fromSeq is 0, so every stored
                // event is replayed.
                reply(connection, id, 200, "GenericSubscribeResponse", new JSONObject());
                JSONArray missed = new JSONArray();
                for (JSONObject event : subscribed.events) {
                    if (event.getInt("sequence") >= body.optInt("fromSeq")) {
                        missed.put(event);
                    }
                }
                JSONObject replay = notification("ms.MessagingEventNotification", missed);
                replay.getJSONObject("body").put("dialogId", subscribed.id);
                connection.socket.send(replay.toString());
                return;
            }
            case "cm.UpdateConversationField": {
                Conversation updated = owned(connection, body.getString("conversationId"));
                JSONObject field = body.getJSONObject("conversationField");
                if (updated != null && ("CSATRate".equals(field.optString("field")) || "TTRField".equals(field.optString("field")))) {
                    updated.fields.put(field.optString("field"), field);
                    reply(connection, id, 200, "StringResponse", "OK");
                    return;
                }
                if (updated == null || !"ConversationStateField".equals(field.optString("field"))) {
                    reply(connection, id, 400, "StringResponse", "cannot update");
                    return;
                }
                boolean close = "CLOSE".equals(field.optString("conversationState"));
                updated.closed = close;
                reply(connection, id, 200, "StringResponse", "OK");
                JSONObject details = new JSONObject().put("state", close ? "CLOSE" : "OPEN").put("brandId", updated.brandId)
                        .put("startTs", updated.startTs);
                if (close) {
                    details.put("closeReason", "CONSUMER").put("endTs", System.currentTimeMillis());
                }
                JSONArray changes = new JSONArray().put(new JSONObject().put("type", "UPSERT")
                        .put("result", new JSONObject().put("convId", updated.id).put("conversationDetails", details)));
                for (Connection other : mConnections) {
                    if (other.socket != null && other.conversationsSubscribed && other.consumerId.equals(updated.consumerId)) {
                        other.socket.send(notification("cqm.ExConversationChangeNotification", changes).toString());
                    }
                }
                return;
            }
            default:
                reply(connection, id, 400, "StringResponse", "unknown request type " + type);
        }
    }

    private void publish(Connection connection, long id, JSONObject body) throws JSONException {
        Conversation conversation = owned(connection, body.getString("dialogId"));
        JSONObject event = body.getJSONObject("event");
        if (conversation == null || conversation.closed) {
            reply(connection, id, 400, "StringResponse", "conversation not open");
            return;
        }
        // Read receipts are recorded but get no sequence. Other non-content events are
        // acknowledged and dropped.
        if ("AcceptStatusEvent".equals(event.getString("type"))) {
            JSONArray sequences = event.getJSONArray("sequenceList");
            for (int i = 0; i < sequences.length(); i++) {
                conversation.readSequences.add(sequences.getInt(i));
            }
            reply(connection, id, 200, "ms.PublishEventResponse", new JSONObject());
            return;
        }
        if (!"ContentEvent".equals(event.getString("type"))) {
            reply(connection, id, 200, "ms.PublishEventResponse", new JSONObject());
            return;
        }
        JSONObject stored = addEvent(conversation, connection.consumerId, "CONSUMER", body.optString("eventId", null), event.get("message"));
        // The publisher gets its response before the notification that push sends it.
        reply(connection, id, 200, "ms.PublishEventResponse", new JSONObject().put("sequence", stored.getInt("sequence")));
        push(conversation, stored);
    }

    /** A user's profile: as the consumer set it, else its id alone; the agent's names it Agent. */
    private JSONObject profile(String userId) throws JSONException {
        if (mProfiles.containsKey(userId)) {
            return mProfiles.get(userId);
        }
        if (AGENT_ID.equals(userId)) {
            return new JSONObject().put("userId", userId).put("firstName", "Agent").put("lastName", userId);
        }
        for (Conversation conversation : mConversations.values()) {
            if (conversation.consumerId.equals(userId)) {
                return new JSONObject().put("userId", userId);
            }
        }
        return mCustomerByToken.containsValue(userId) ? new JSONObject().put("userId", userId) : null;
    }

    /** Puts a file on the file host (the agent's share), at a path like /files/a.png. */
    public synchronized void putFile(String relativePath, byte[] bytes) {
        mFiles.put(relativePath, bytes);
    }

    private String signature(String relativePath) {
        return Integer.toHexString((relativePath + ":" + mServer.getPort()).hashCode());
    }

    /** The profile the consumer last set (null if none). */
    public synchronized JSONObject getProfile(String consumerId) {
        return mProfiles.get(consumerId);
    }

    private Conversation owned(Connection connection, String conversationId) {
        Conversation conversation = mConversations.get(conversationId);
        return conversation != null && conversation.consumerId.equals(connection.consumerId) ? conversation : null;
    }

    private JSONObject addEvent(Conversation conversation, String originatorId, String role, String eventId, Object text) throws JSONException {
        // The sequence is the event's index, starting at 0. Typing events are never stored, so
        // sequences stay dense.
        JSONObject event = new JSONObject().put("sequence", conversation.events.size()).put("originatorId", originatorId)
                .put("originatorMetadata", new JSONObject().put("role", role)).put("serverTimestamp", System.currentTimeMillis())
                .put("dialogId", conversation.id)
                .put("event", new JSONObject().put("type", "ContentEvent").put("contentType", "text/plain").put("message", text));
        if (eventId != null) {
            event.put("eventId", eventId);
        }
        conversation.events.add(event);
        return event;
    }

    private void push(Conversation conversation, JSONObject event) throws JSONException {
        for (Connection connection : mConnections) {
            if (connection.socket != null && connection.subscribedConversations.contains(conversation.id)) {
                connection.socket.send(notification("ms.MessagingEventNotification", new JSONArray().put(event)).toString());
            }
        }
    }

    /** The agent starts (COMPOSING) or stops (ACTIVE) typing; subscribed sockets get the chat state event. */
    public synchronized void agentTyping(String conversationId, boolean typing) throws JSONException {
        push(mConversations.get(conversationId), new JSONObject().put("originatorId", AGENT_ID)
                .put("originatorMetadata", new JSONObject().put("role", "ASSIGNED_AGENT")).put("dialogId", conversationId)
                .put("event", new JSONObject().put("type", "ChatStateEvent").put("chatState", typing ? "COMPOSING" : "ACTIVE")));
    }

    private static JSONObject notification(String type, JSONArray changes) throws JSONException {
        return new JSONObject().put("kind", "notification").put("type", type).put("body", new JSONObject().put("changes", changes));
    }

    private static void reply(Connection connection, long requestId, int code, String type, Object body) throws JSONException {
        connection.socket.send(new JSONObject().put("kind", "resp").put("reqId", requestId).put("code", code).put("type", type)
                .put("body", body).toString());
    }
}
