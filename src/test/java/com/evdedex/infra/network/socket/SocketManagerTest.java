/*
 * Drives SocketManager against a local MockWebServer WebSocket to check how incoming frames are
 * routed and when pending requests are given up. The server answers a request of type "answered"
 * with three frames: a reply carrying the right reqId but type Other, a push with no reqId, and a
 * matching Reply. It closes the socket with code 1000 on any other request. Each Request's handler
 * and the general handler append to the shared seen list. The state listener appends to states,
 * and the test polls both lists before asserting order and count.
 */
package com.evdedex.infra.network.socket;

import static org.junit.Assert.assertEquals;

import com.evdedex.api.request.BaseAMSSocketRequest;
import com.evdedex.infra.Infra;
import com.evdedex.infra.model.SocketConnectionParams;
import com.evdedex.infra.sdkstatemachine.init.InfraInitData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Replies go to their request by reqId (and only for the type it takes), pushes to the general
 * handler, and requests still waiting are given up when the socket closes.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketManagerTest {
    /**
     * Written from the socket's callback thread and read by the test thread, hence a copy-on-write
     * list; await polls its size.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    /**
     * The name serves both as the frame type the server switches on and as the prefix of every
     * entry its handler records.
     */
    private class Request extends BaseAMSSocketRequest<String, Request> {
        private final String mName;

        Request(String url, String name) {
            super(url);
            mName = name;
        }

        @Override
        protected String getData() {
            // The server parses id and type from this JSON and echoes id back as reqId, which is
            // how a reply finds its request.
            return "{\"id\":" + getRequestId() + ",\"type\":\"" + mName + "\"}";
        }

        @Override
        protected String getRequestName() {
            return mName;
        }

        @Override
        protected BaseResponseHandler<String, Request> getResponseHandler() {
            return new BaseResponseHandler<String, Request>() {
                @Override
                protected String parse(JSONObject response) throws JSONException {
                    return response.getString("body");
                }

                @Override
                protected boolean handle(String data) {
                    // List.add always returns true here, so every parsed frame this handler gets
                    // is reported as handled.
                    return seen.add(mName + " got " + data);
                }

                @Override
                protected void giveUp() {
                    seen.add(mName + " given up");
                }

                // The only type this handler takes; the server's Other frame carries a matching
                // reqId but this different type.
                @Override
                public String getAPIResponseType() {
                    return "Reply";
                }
            };
        }
    }

    /**
     * Polls every 10 ms for up to 10 seconds and returns quietly on timeout, leaving the size
     * assertions that follow to report the failure.
     */
    private void await(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (seen.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    @Test
    public void repliesPushesAndGiveUpOnClose() throws Exception {
        Infra.instance.init(RuntimeEnvironment.getApplication(), new InfraInitData("test", null));
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                try {
                    JSONObject request = new JSONObject(text);
                    // Only this type gets answers; every other request type makes the server close
                    // the socket instead.
                    if (request.getString("type").equals("answered")) {
                        webSocket.send("{\"reqId\":" + request.getLong("id") + ",\"type\":\"Other\",\"body\":\"wrong type\"}");
                        webSocket.send("{\"type\":\"Push\",\"body\":\"pushed\"}");
                        webSocket.send("{\"reqId\":" + request.getLong("id") + ",\"type\":\"Reply\",\"body\":\"late\"}");
                    } else {
                        webSocket.close(1000, "bye");
                    }
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
        }));
        server.start();
        // MockWebServer hands out an http URL, and swapping the scheme prefix gives the ws form
        // the socket client needs.
        String url = server.url("/socket").toString().replace("http", "ws");
        final List<String> states = new CopyOnWriteArrayList<>();
        SocketManager.getInstance().connect(new SocketConnectionParams(url), new GeneralResponseHandler() {
            @Override
            protected BaseResponseHandler createInstance(String type) {
                // Builds the handler for a frame that matches no pending request from a Request
                // named after the frame's type, so the push is logged as "Push got pushed".
                return new Request(null, type).getResponseHandler().getResponseByExpectedType("Reply");
            }
        }, new SocketManager.SocketStateListener() {
            @Override
            public void onOpen() {
                states.add("open");
            }

            @Override
            public void onClosed(int code, String reason) {
                states.add("closed " + code);
            }

            @Override
            public void onFailure(int httpCode, Throwable error) {
                states.add("failed " + httpCode);
            }
        });
        // Waits up to 10 seconds for the first state callback, which must be onOpen before
        // anything is sent.
        long end = System.currentTimeMillis() + 10000;
        while (states.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals("open", states.get(0));

        SocketManager.getInstance().send(new Request(url, "answered"));
        // Waits for the first entry, which the later assertion expects to be the push, so the
        // assertions allow neither reply to the answered request to add an entry.
        await(1);
        // Either request makes the server close, so both are still waiting when the close arrives.
        // Their give-up order isn't fixed, hence contains rather than an index.
        SocketManager.getInstance().send(new Request(url, "waiting"));
        SocketManager.getInstance().send(new Request(url, "closing"));
        await(3);
        assertEquals("Push got pushed", seen.get(0));
        assertEquals(3, seen.size());
        assertEquals(true, seen.contains("waiting given up") && seen.contains("closing given up"));
        assertEquals("closed 1000", states.get(1));

        // Checked with no waiting, so a send on a closed socket is expected to give the request up
        // before send returns.
        SocketManager.getInstance().send(new Request(url, "after close"));
        assertEquals("after close given up", seen.get(3));
        server.shutdown();
    }
}
