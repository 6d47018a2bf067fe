/*
 * Keeps one WebSocket connection per URL in a map guarded by the manager's lock. connect registers
 * a new Connection before closing any connection it replaces. send records the request's handler
 * under its request id, then writes the data. Each Connection is okhttp's listener and routes
 * incoming messages to the pending handler for their reqId or to the general handler. A connection
 * ends only once: it leaves the map if still current, gives up its pending handlers, and tells its
 * listener only if it was current.
 */
package com.evdedex.infra.network.socket;

import com.evdedex.api.request.BaseAMSSocketRequest;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.http.HttpHandler;
import com.evdedex.infra.model.SocketConnectionParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat sockets (okhttp WebSocket, one per URL). Sends requests, matches each reply to its
 * request by the reply's reqId and type, hands messages the server pushes to the socket's general
 * handler, and gives up the requests still waiting when a socket closes.
 */
public class SocketManager {

    private static final String TAG = SocketManager.class.getSimpleName();
    private static final String KEY_REQUEST_ID = "reqId";
    private static final String KEY_TYPE = "type";
    private static final int NORMAL_CLOSURE = 1000;

    private static SocketManager sInstance;

    /**
     * Told of a socket's state changes; httpCode is the refused upgrade's status (0 if none).
     */
    public interface SocketStateListener {
        void onOpen();

        void onClosed(int code, String reason);

        void onFailure(int httpCode, Throwable error);
    }

    /**
     * Maps each URL to its current Connection; it is touched only under the manager's lock,
     * because okhttp callbacks run on other threads.
     */
    private final Map<String, Connection> mConnections = new HashMap<>();

    public static synchronized SocketManager getInstance() {
        if (sInstance == null) {
            sInstance = new SocketManager();
        }
        return sInstance;
    }

    public void connect(SocketConnectionParams params, GeneralResponseHandler generalHandler, SocketStateListener listener) {
        Connection old;
        // The new connection is put in the map before the old one closes. The old one's ended then
        // finds itself no longer current, so it gives up its pending requests without telling its
        // listener or removing the new entry.
        Connection connection = new Connection(params.getUrl(), generalHandler, listener);
        synchronized (this) {
            old = mConnections.put(params.getUrl(), connection);
        }
        if (old != null) {
            old.close(NORMAL_CLOSURE, "replaced");
        }
        Request.Builder request = new Request.Builder().url(params.getUrl());
        for (Map.Entry<String, String> header : params.getHeaders().entrySet()) {
            request.addHeader(header.getKey(), header.getValue());
        }
        LPMobileLog.d(TAG, "connecting to " + params.getUrl());
        // okhttp connects in the background; mOpen turns true only in onOpen, so requests sent
        // before then are given up.
        connection.mWebSocket = createClient(params).newWebSocket(request.build(), connection);
    }

    private OkHttpClient createClient(SocketConnectionParams params) {
        OkHttpClient.Builder builder = HttpHandler.newClientBuilder();
        // A timeout of zero or less keeps okhttp's default connect timeout.
        if (params.getTimeout() > 0) {
            builder.connectTimeout(params.getTimeout(), TimeUnit.MILLISECONDS);
        }
        List<String> pins = params.getCertificatePinningKeys();
        HttpUrl url = HttpUrl.parse(params.getUrl().replaceFirst("^ws", "http"));
        if (pins != null && !pins.isEmpty() && url != null) {
            builder.certificatePinner(new CertificatePinner.Builder().add(url.host(), pins.toArray(new String[0])).build());
        }
        return builder.build();
    }

    public void send(BaseAMSSocketRequest request) {
        Connection connection;
        synchronized (this) {
            connection = mConnections.get(request.getSocketUrl());
        }
        // The handler is created before the open check so that a request on a closed socket still
        // gets its giveUp.
        BaseResponseHandler handler = request.createResponseHandler();
        if (connection == null || !connection.mOpen) {
            LPMobileLog.w(TAG, request.getName() + ": socket not open, request given up");
            if (handler != null) {
                handler.notifyGiveUp();
            }
            return;
        }
        if (handler != null) {
            synchronized (connection.mPending) {
                // Registered before sending, so a reply that arrives at once finds its handler.
                connection.mPending.put(request.getRequestId(), handler);
            }
        }
        String data = request.getRequestData();
        LPMobileLog.d(TAG, "send " + request.getName() + ": " + data);
        // okhttp returns false when it cannot queue the message, for example on a closing socket;
        // the handler just stored is then given up.
        if (!connection.mWebSocket.send(data)) {
            connection.giveUp(request.getRequestId());
        }
    }

    public void disconnect(String url) {
        Connection connection;
        synchronized (this) {
            // Removed from the map before closing, so ended finds the connection no longer current
            // and the listener is not told; an unknown URL does nothing.
            connection = mConnections.remove(url);
        }
        if (connection != null) {
            connection.close(NORMAL_CLOSURE, "disconnect");
        }
    }

    private synchronized boolean isCurrent(Connection connection) {
        return mConnections.get(connection.mUrl) == connection;
    }

    private class Connection extends WebSocketListener {
        final String mUrl;
        final GeneralResponseHandler mGeneralHandler;
        final SocketStateListener mListener;
        /**
         * Request id to the handler awaiting its reply; guarded by its own lock, separate from the
         * Connection lock that guards mEnded.
         */
        final Map<Long, BaseResponseHandler> mPending = new HashMap<>();
        WebSocket mWebSocket;
        volatile boolean mOpen;
        boolean mEnded;

        Connection(String url, GeneralResponseHandler generalHandler, SocketStateListener listener) {
            mUrl = url;
            mGeneralHandler = generalHandler;
            mListener = listener;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            mOpen = true;
            if (isCurrent(this) && mListener != null) {
                mListener.onOpen();
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            synchronized (this) {
                if (mEnded) {
                    return;
                }
            }
            // Non-JSON text or a non-numeric reqId throws a JSONException, which is logged below
            // and drops the message.
            try {
                JSONObject json = new JSONObject(text);
                String type = json.optString(KEY_TYPE);
                BaseResponseHandler handler;
                if (json.has(KEY_REQUEST_ID)) {
                    BaseResponseHandler requestHandler;
                    synchronized (mPending) {
                        // The entry is removed whatever the reply type, so a reply of a type the
                        // handler doesn't accept is logged and its handler is not called again.
                        requestHandler = mPending.remove(json.getLong(KEY_REQUEST_ID));
                    }
                    handler = requestHandler == null ? null : requestHandler.getResponseByExpectedType(type);
                } else {
                    handler = mGeneralHandler == null ? null : mGeneralHandler.getHandler(type);
                }
                if (handler == null) {
                    LPMobileLog.w(TAG, "no handler for " + type + ": " + text);
                    return;
                }
                handler.parseAndHandle(json);
            } catch (JSONException e) {
                LPMobileLog.e(TAG, "bad message from server: " + text);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answering the server's close with the same code and reason completes the close
            // handshake; the later onClosed then finds mEnded set and returns.
            webSocket.close(code, reason);
            ended(code, reason, 0, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            ended(code, reason, 0, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // Failures carry no close code; httpCode is the reply status when the upgrade was
            // refused, otherwise 0.
            ended(0, null, response != null ? response.code() : 0, t);
        }

        void close(int code, String reason) {
            if (mWebSocket != null) {
                mWebSocket.close(code, reason);
            }
            ended(code, reason, 0, null);
        }

        private void ended(int code, String reason, int httpCode, Throwable error) {
            boolean current;
            synchronized (this) {
                // The first of close, onClosing, onClosed or onFailure wins, so handlers are given
                // up and the listener is told at most once.
                if (mEnded) {
                    return;
                }
                mEnded = true;
                mOpen = false;
            }
            synchronized (SocketManager.this) {
                current = mConnections.get(mUrl) == this;
                if (current) {
                    mConnections.remove(mUrl);
                }
            }
            List<BaseResponseHandler> pending;
            synchronized (mPending) {
                // Copied and cleared under the lock, then given up outside it, so a giveUp that
                // sends again doesn't run while mPending is held.
                pending = new ArrayList<>(mPending.values());
                mPending.clear();
            }
            for (BaseResponseHandler handler : pending) {
                handler.notifyGiveUp();
            }
            if (current && mListener != null) {
                if (error != null) {
                    mListener.onFailure(httpCode, error);
                } else {
                    mListener.onClosed(code, reason);
                }
            }
        }

        void giveUp(long requestId) {
            BaseResponseHandler handler;
            synchronized (mPending) {
                // Nothing happens when the entry is already gone, for example after ended cleared
                // it.
                handler = mPending.remove(requestId);
            }
            if (handler != null) {
                handler.notifyGiveUp();
            }
        }
    }
}
