/*
 * Bridges a login call from page script into stored preferences; only the account id is kept, and
 * the username is not stored.
 */
package lantevio;

import android.webkit.JavascriptInterface;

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
        // Long.valueOf throws NumberFormatException on null or non-numeric text such as "abc".
        mPreferenceUtils.storeAccountId(Long.valueOf(accountId));
    }
}
