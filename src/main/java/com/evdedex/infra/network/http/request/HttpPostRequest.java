/*
 * POST whose body is the JSON object's text, sent as UTF-8 JSON.
 */
package com.evdedex.infra.network.http.request;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * POST of a JSON body.
 */
public class HttpPostRequest extends HttpRequest {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Starts empty, so a request without a setBody call posts {}; setBody replaces the object
     * rather than merging into it.
     */
    private JSONObject mBody = new JSONObject();

    public HttpPostRequest(String url) {
        super(url);
    }

    public void setBody(JSONObject body) {
        mBody = body;
    }

    @Override
    public Request buildRequest() {
        return new Request.Builder().url(mUrl).post(RequestBody.create(JSON, mBody.toString())).build();
    }
}
