/*
 * Runs HTTP requests asynchronously through okhttp. Each call builds a new client with the SDK
 * interceptors and the request's timeout, then enqueues the okhttp request that the HttpRequest
 * subclass builds.
 */
package com.evdedex.infra.network.http;

import com.evdedex.infra.ICallback;
import com.evdedex.infra.Infra;
import com.evdedex.infra.Interceptors;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.http.request.HttpRequest;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Sends the SDK's HTTP requests through okhttp, with the interceptors handed in at SDK start. The
 * request's callback gets the reply body of a 2xx reply, or an exception, on okhttp's thread.
 */
public class HttpHandler {

    private static final String TAG = HttpHandler.class.getSimpleName();

    /** A client with the interceptors handed in at SDK start. */
    public static OkHttpClient.Builder newClientBuilder() {
        // Interceptors are added in list order; with no interceptors object or no HTTP list, the
        // builder is plain.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        Interceptors interceptors = Infra.instance.getInterceptors();
        if (interceptors != null && interceptors.getHttpInterceptors() != null) {
            for (Interceptor interceptor : interceptors.getHttpInterceptors()) {
                builder.addInterceptor(interceptor);
            }
        }
        return builder;
    }

    public static void execute(final HttpRequest request) {
        // The single timeout, in milliseconds, bounds connecting, reading and writing separately;
        // HttpRequest's default is 30000 ms.
        OkHttpClient.Builder builder = newClientBuilder()
                .connectTimeout(request.getTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(request.getTimeout(), TimeUnit.MILLISECONDS)
                .writeTimeout(request.getTimeout(), TimeUnit.MILLISECONDS);

        final ICallback<String, Exception> callback = request.getCallback();
        LPMobileLog.d(TAG, "execute: " + request.getUrl());
        builder.build().newCall(request.buildRequest()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures, timeouts and cancellations arrive here as an IOException.
                callback.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check so that an error can carry it; reading
                // it consumes it, so it is read only this once.
                String body = response.body() != null ? response.body().string() : null;
                if (response.isSuccessful()) {
                    callback.onSuccess(body);
                } else {
                    // Example: a 404 becomes an Exception with the message "HTTP 404 from <url>:
                    // <body>".
                    callback.onError(new Exception("HTTP " + response.code() + " from " + request.getUrl() + ": " + body));
                }
            }
        });
    }
}
