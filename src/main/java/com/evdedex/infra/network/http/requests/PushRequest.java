package com.evdedex.infra.network.http.requests;

import com.evdedex.infra.ICallback;
import com.evdedex.infra.network.http.HttpHandler;
import com.evdedex.infra.network.http.request.HttpPostRequest;

import java.util.List;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the device's push token for the consumer with the push service (POST, the consumer's
 * token as authorization). The certificate pins are the HTTP layer's to apply; it has none.
 */
public class PushRequest {

    private final String mUrl;
    private final String mAuthToken;
    private final JSONObject mBody = new JSONObject();
    private ICallback<Void, Exception> mCallback;

    /**
     * The pin list is not kept: pinning is left to the HTTP layer.
     */
    public PushRequest(String url, String consumerId, String appId, String deviceToken, String authToken, List<String> certificatePinningKeys) {
        mUrl = url;
        mAuthToken = authToken;
        try {
            // The body is fixed here. platform is always ANDROID, and the other fields are taken
            // as given, nulls included.
            mBody.put("consumerId", consumerId).put("appId", appId).put("deviceToken", deviceToken).put("platform", "ANDROID");
        } catch (JSONException e) {
            // keys are constants
        }
    }

    /**
     * May be null: nobody is told then.
     */
    public PushRequest setCallback(ICallback<Void, Exception> callback) {
        mCallback = callback;
        return this;
    }

    public void execute() {
        // An anonymous subclass, so every request it builds carries the bearer token.
        HttpPostRequest request = new HttpPostRequest(mUrl) {
            @Override
            public Request buildRequest() {
                // Authorization is added on top of the JSON POST that super builds.
                return super.buildRequest().newBuilder().header("Authorization", "Bearer " + mAuthToken).build();
            }
        };
        // The same body object is posted each time execute runs.
        request.setBody(mBody);
        // This wrapper reads mCallback when the reply comes. A setCallback made after execute
        // still decides who is told.
        request.setCallback(new ICallback<String, Exception>() {
            @Override
            public void onSuccess(String value) {
                if (mCallback != null) {
                    // The reply body is dropped. Callers learn only that the call succeeded.
                    mCallback.onSuccess(null);
                }
            }

            @Override
            public void onError(Exception exception) {
                if (mCallback != null) {
                    mCallback.onError(exception);
                }
            }
        });
        HttpHandler.execute(request);
    }
}
