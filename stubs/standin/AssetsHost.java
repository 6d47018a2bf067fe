/*
 * Stand-in server (for tests and runs; not part of the app): the assets host
 * (https://assets.<domain>/...) that serves the remote configuration plists, xsell.json and APK
 * builds. It runs on okhttp's MockWebServer at 127.0.0.1 and serves exactly the files the run gives
 * it with put(path, bytes), by request path; any other path answers 404. The app reaches it through
 * the okhttp interceptor from interceptor(), added to the client the app's component hands out:
 * it sends every request for an assets.* host to this server, path and query unchanged.
 */
package standin;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class AssetsHost extends Dispatcher {

    private final MockWebServer mServer = new MockWebServer();
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();

    public AssetsHost() throws IOException {
        mServer.setDispatcher(this);
        mServer.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    /** Serves these bytes at this path (e.g. "/pp-games-native/android/xsell.json") from now on. */
    public void put(String path, byte[] body) {
        mFiles.put(path, body);
    }

    public void remove(String path) {
        mFiles.remove(path);
    }

    public int requestCount() {
        return mServer.getRequestCount();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        // Only GET is served. The path includes any query string, so a file put without a query
        // does not match a request that has one.
        byte[] body = "GET".equals(request.getMethod()) ? mFiles.get(request.getPath()) : null;
        if (body == null) {
            return new MockResponse().setResponseCode(404);
        }
        return new MockResponse().setBody(new Buffer().write(body));
    }

    /** Sends requests for assets.* hosts here; others pass unchanged. */
    public Interceptor interceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                HttpUrl url = chain.request().url();
                if (!url.host().startsWith("assets.")) {
                    return chain.proceed(chain.request());
                }
                HttpUrl local = url.newBuilder().scheme("http").host("127.0.0.1").port(mServer.getPort()).build();
                return chain.proceed(chain.request().newBuilder().url(local).build());
            }
        };
    }

    public void close() throws IOException {
        mServer.shutdown();
    }
}
