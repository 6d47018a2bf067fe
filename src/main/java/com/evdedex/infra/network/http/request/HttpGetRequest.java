/*
 * GET of the URL with no body; the URL, timeout and callback come from HttpRequest.
 */
package com.evdedex.infra.network.http.request;

import okhttp3.Request;

public class HttpGetRequest extends HttpRequest {

    public HttpGetRequest(String url) {
        super(url);
    }

    @Override
    public Request buildRequest() {
        return new Request.Builder().url(mUrl).get().build();
    }
}
