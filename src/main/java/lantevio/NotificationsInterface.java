package lantevio;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import domain.notifications.FirebaseRegistrationIntentService;
import ui.GameWrapperApplication;

import util.PreferenceUtils;
import util.network.NetworkUtils;

public class NotificationsInterface {
    public static final String NOTIF_EVENT = "notif";

    private NetworkUtils mNetworkUtils;

    private PreferenceUtils mPreferenceUtils;

    public NotificationsInterface(NetworkUtils networkUtils, PreferenceUtils preferenceUtils) {
        mNetworkUtils = networkUtils;
        mPreferenceUtils = preferenceUtils;
    }

    @JavascriptInterface
    public void onLogin(String username, String accountId) {
        mPreferenceUtils.storeAccountId(Long.valueOf(accountId));
        // registers the push token again, now with the account as its user key
        Context context = GameWrapperApplication.getInstance();
        context.startService(new Intent(context, FirebaseRegistrationIntentService.class));
    }
}
