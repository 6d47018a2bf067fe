/*
 * Sends GET or JSON POST requests through the application's shared okhttp client and hands each
 * outcome to an ApiCallback. Every public method picks a Parser and funnels into send. send builds
 * the request, enqueues it, rejects non-2xx answers and runs the parser on okhttp's callback
 * thread. It then posts either the parsed result or the exception through one main-looper Handler.
 * The parser decides who closes the response: the JSON one closes it itself, while the raw one
 * leaves that to the callback.
 */
package util.network;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import ui.GameWrapperApplication;

/**
 * Requests through the application's okhttp client; answers come back on the main thread,
 * a JSON body parsed into the class asked for.
 */
public class NetworkUtils {

    private final Gson mGson;
    /**
     * Bound to the main looper, so each post made from okhttp's threads runs on the UI thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public NetworkUtils(Gson gson) {
        mGson = gson;
    }

    /**
     * Hands over the whole response of a successful request; its body is still to be read.
     */
    public void getData(String url, ApiCallback<Response> callback) {
        get(url, Collections.<String, String>emptyMap(), new Parser<Response>() {
            @Override
            public Response parse(Response response) {
                // The callback receives the response unread and unclosed, so it must close it.
                return response;
            }
        }, callback);
    }

    public <T> void getData(String url, Class<T> type, ApiCallback<T> callback) {
        getDataWithHeaders(url, type, Collections.<String, String>emptyMap(), callback);
    }

    public <T> void getDataWithHeaders(String url, final Class<T> type, Map<String, String> headers, ApiCallback<T> callback) {
        get(url, headers, json(type), callback);
    }

    /**
     * Posts the body as JSON; the JSON answer is parsed into the class asked for.
     */
    public <T> void postData(String url, Object body, Class<T> type, ApiCallback<T> callback) {
        // The body object is serialised with Gson and sent with a JSON content type; a non-null
        // body is what makes send choose POST.
        send(url, Collections.<String, String>emptyMap(),
                RequestBody.create(MediaType.parse("application/json; charset=utf-8"), mGson.toJson(body)), json(type), callback);
    }

    private <T> Parser<T> json(final Class<T> type) {
        return new Parser<T>() {
            @Override
            public T parse(Response response) throws IOException {
                try {
                    // Streams the body straight into the requested class; Gson gives null for an
                    // empty body, which send turns into a failure.
                    return mGson.fromJson(response.body().charStream(), type);
                } finally {
                    // Closed in finally, so the connection is released even when parsing throws.
                    response.close();
                }
            }
        };
    }

    private <T> void get(String url, Map<String, String> headers, Parser<T> parser, ApiCallback<T> callback) {
        send(url, headers, null, parser, callback);
    }

    private <T> void send(String url, Map<String, String> headers, RequestBody body, final Parser<T> parser, final ApiCallback<T> callback) {
        final Request request;
        try {
            // A null body means GET and any other body means POST. An unparsable url, such as one
            // with no scheme, or an invalid header makes the builder throw
            // IllegalArgumentException.
            request = new Request.Builder().url(url).headers(Headers.of(headers)).method(body == null ? "GET" : "POST", body).build();
        } catch (IllegalArgumentException e) {
            // This early failure reaches the callback synchronously on the calling thread, not
            // through the main handler.
            callback.onFail(e);
            return;
        }
        GameWrapperApplication.getApplicationComponent().provideOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Any status outside 200..299 is a failure; a 404 ends as an IOException reading
                // "HTTP 404 for" followed by the request url.
                if (!response.isSuccessful()) {
                    response.close();
                    fail(callback, new IOException("HTTP " + response.code() + " for " + request.url()));
                    return;
                }
                try {
                    final T result = parser.parse(response);
                    // A parser that yields null is reported as an empty answer instead of being
                    // delivered.
                    if (result == null) {
                        fail(callback, new IOException("Empty answer from " + request.url()));
                        return;
                    }
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                } catch (Exception e) {
                    // Gson syntax errors and body read failures alike end here and go to onFail.
                    fail(callback, e);
                }
            }
        });
    }

    /**
     * Reposts the failure so errors raised on okhttp's thread reach onFail on the main thread.
     */
    private <T> void fail(final ApiCallback<T> callback, final Exception e) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFail(e);
            }
        });
    }

    private interface Parser<T> {
        T parse(Response response) throws IOException;
    }
}
