/*
 * Builds the download URL once, in the constructor. On execute, it sends one GET through a new
 * client from HttpHandler.newClientBuilder, and the callback runs on an OkHttp background thread.
 * The body is read fully into memory before the status is checked. A success code passes the bytes
 * to onSuccess, and any other code passes an exception naming the code and the path. createRequest
 * is protected, so a subclass can shape the request.
 */
package com.evdedex.messaging.network.http;

import com.evdedex.api.response.model.QueryParams;
import com.evdedex.infra.ICallback;
import com.evdedex.infra.network.http.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches a file's bytes from the file host: GET https://domain + relative path, signed by the
 * query parameters, through the SDK's HTTP client (HttpHandler), which applies no certificate
 * pins.
 */
public class DownloadFileRequest {

    private final HttpUrl mUrl;
    private final ICallback<byte[], Exception> mCallback;

    public DownloadFileRequest(String swiftDomain, String relativePath, QueryParams queryParams, List<String> certificates, ICallback<byte[], Exception> callback) {
        // The relative path is appended as it is, so it needs a leading "/" to follow the domain.
        // HttpUrl.get throws IllegalArgumentException if the joined string is not a valid URL.
        HttpUrl.Builder url = HttpUrl.get("https://" + swiftDomain + relativePath).newBuilder();
        // addQueryParameter encodes each key and value.
        for (Map.Entry<String, String> param : queryParams.mParams.entrySet()) {
            url.addQueryParameter(param.getKey(), param.getValue());
        }
        mUrl = url.build();
        mCallback = callback;
    }

    public void execute() {
        HttpHandler.newClientBuilder().build().newCall(createRequest(mUrl)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mCallback.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A response with no body yields an empty array.
                byte[] bytes = response.body() != null ? response.body().bytes() : new byte[0];
                if (response.isSuccessful()) {
                    mCallback.onSuccess(bytes);
                } else {
                    // Only the encoded path goes into the message, so the query parameters are
                    // left out.
                    mCallback.onError(new Exception("HTTP " + response.code() + " from " + mUrl.encodedPath()));
                }
            }
        });
    }

    protected Request createRequest(HttpUrl url) {
        return new Request.Builder().url(url).get().build();
    }
}
