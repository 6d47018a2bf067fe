/*
 * Links the push token to an account in four steps. It checks that Firebase has a token, builds
 * the subscription URL with the token and platform as query parameters, and requests it through
 * NetworkUtils with the SSO id as a cookie. The reply's JSON text, or the failure, reaches the
 * caller's Callback.
 */
package domain.notifications;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonElement;
import com.valtero.BuildConfig;

import java.util.Collections;

import okhttp3.HttpUrl;

import ui.main.presenters.Callback;

import util.network.ApiCallback;
import util.network.NetworkUtils;

/**
 * Links this device's push token to the logged-in account at the subscription service.
 */
public class SubscribeUsecase {

    private final NetworkUtils mNetworkUtils;

    public SubscribeUsecase(NetworkUtils networkUtils) {
        mNetworkUtils = networkUtils;
    }

    public void doLink(String ssoid, final Callback<String> callback) {
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token can still be missing before Firebase has fetched it. The call then fails at
        // once, without any network request.
        if (token == null) {
            callback.onError(new IllegalStateException("No push token yet"));
            return;
        }
        // HttpUrl.parse returns null for an invalid URL, so a malformed SUBSCRIPTION_URL throws
        // NullPointerException here. addQueryParameter encodes the token.
        String url = HttpUrl.parse(BuildConfig.SUBSCRIPTION_URL).newBuilder()
                .addQueryParameter("deviceToken", token)
                .addQueryParameter("platform", "android")
                .build().toString();
        // The account is identified only by this cookie, e.g. "ssoid=abc". A null ssoid is sent as
        // "ssoid=null".
        mNetworkUtils.getDataWithHeaders(url, JsonElement.class, Collections.singletonMap("Cookie", "ssoid=" + ssoid),
                new ApiCallback<JsonElement>() {
                    @Override
                    public void onSuccess(JsonElement result) {
                        // The parsed reply is handed back re-serialised as JSON text, not as an
                        // object.
                        callback.onSuccess(result.toString());
                    }

                    @Override
                    public void onFail(Exception e) {
                        callback.onError(e);
                    }
                });
    }
}
