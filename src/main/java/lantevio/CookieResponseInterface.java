/*
 * Receives calls from JavaScript in a WebView and turns them into app-side effects. The main path,
 * userStateChanged, compares an incoming login state with the in-memory user. On any difference it
 * persists the session token, updates the user and broadcasts the token change. It then fires
 * login tracking once per new account, reconciles jurisdiction and cookies, stores the state and
 * syncs the EvdeDex messaging SDK. installedApps reports which of the given packages are present
 * back to a named JS callback, and openApp launches an app or sends the user to where it can be
 * obtained.
 */
package lantevio;

import analytics.apps_flyer.AppsFlyerTracker;
import analytics.fabric.FabricTracker;
import analytics.facebook.FacebookTracker;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.valtero.BuildConfig;
import com.evdedex.messaging.sdk.api.EvdeDex;
import com.evdedex.messaging.sdk.api.callbacks.LogoutEvdeDexCallback;

import data.objects.User;

import domain.jurisdiction.JurisdictionIdentifier;
import domain.notifications.NotificationUI;
import domain.notifications.SubscribeUsecase;
import domain.userState.UserState;
import domain.xsell.XSellLocalDatasource;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import receivers.AuthReceiver;

import ui.GameWrapperApplication;
import ui.live_person.EvdeDexHandler;
import ui.main.presenters.Callback;
import ui.security.domain.NewLaunch;

import util.ComponentOpener;
import util.CookiesUtils;
import util.LocalizationHelper;
import util.Log;
import util.PreferenceUtils;
import util.Utils;

public final class CookieResponseInterface {
    public static final String JS_INTERFACE = "GAW";
    /** A callback is named as a function or a dotted path to one, e.g. window.onApps. */
    private static final Pattern CALLBACK_NAME = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

    private Activity mContext;
    private WebView mWebView;

    private FacebookTracker mFacebookTracker;
    private FabricTracker mFabricTracker;
    private final AppsFlyerTracker mAppsFlyerTracker;
    private PreferenceUtils preferenceUtils;
    private SubscribeUsecase subscription;
    /**
     * Taken from the application component, not the constructor; it holds the last accepted state
     * and is the baseline that isDifferentUserState compares against.
     */
    private User user;
    private XSellLocalDatasource mXSellLocalDatasource;
    private JurisdictionIdentifier mJurisdictionIdentifier;
    private NewLaunch mNewLaunch;
    private CookiesUtils mCookiesUtils;

    public CookieResponseInterface(Activity context, WebView webView, AppsFlyerTracker appsFlyerTracker, FacebookTracker facebookTracker, FabricTracker fabricTracker, PreferenceUtils preferenceUtils, SubscribeUsecase subscription, XSellLocalDatasource xSellLocalDatasource, JurisdictionIdentifier jurisdictionIdentifier, NewLaunch newLaunch, CookiesUtils cookiesUtils) {
        mContext = context;
        mWebView = webView;
        mAppsFlyerTracker = appsFlyerTracker;
        mFabricTracker = fabricTracker;
        mFacebookTracker = facebookTracker;
        this.preferenceUtils = preferenceUtils;
        this.subscription = subscription;
        user = GameWrapperApplication.getApplicationComponent().provideUser();
        mXSellLocalDatasource = xSellLocalDatasource;
        mJurisdictionIdentifier = jurisdictionIdentifier;
        mNewLaunch = newLaunch;
        mCookiesUtils = cookiesUtils;
    }

    @JavascriptInterface
    public void userStateChanged(final boolean isLoggedIn, final long accountId, final String sessionToken, final String jurisdiction, final String username, String language) {

        // Language is not part of the comparison, so a call that differs only in language returns
        // here without changing the locale.
        if (!isDifferentUserState(isLoggedIn, accountId, sessionToken, jurisdiction, username)) {
            return;
        }

        LocalizationHelper.setLocale(mContext,language);

        SharedPreferences prefs = mContext.getSharedPreferences("SSOID", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously, so the token is on disk before the broadcast below goes
        // out.
        editor.putString("SSOID", sessionToken);
        editor.commit();

        Log.e("GAW isLoggedIn", String.valueOf(isLoggedIn));
        Log.e("GAW accountId", String.valueOf(accountId));
        Log.e("GAW jurisdiction", jurisdiction);
        Log.e("GAW username", username);

        user.setLoggedIn(isLoggedIn);
        user.setAccountId(accountId);
        user.setSessionToken(sessionToken);
        user.setJurisdiction(jurisdiction);
        user.setUsername(username);

        Intent intent = new Intent(BuildConfig.ACTION_TOKEN_CHANGED);
        intent.putExtra("EXTRA_SESSION_TOKEN", user.getSessionToken());
        intent.putExtra("EXTRA_IS_LOGGED_IN", user.isLoggedIn());
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // Only receivers holding the single-sign-on permission get this broadcast, and
        // FLAG_INCLUDE_STOPPED_PACKAGES also reaches apps in the stopped state.
        mContext.sendBroadcast(intent, BuildConfig.PERMISSION_SINGLE_SIGN_ON);

        // Login tracking fires only on a move from no stored account (0) to a non-zero one, e.g.
        // stored 0 and incoming 42. storeAccountId below then records 42, so a repeat call for the
        // same account does not fire again; this check must run before that store.
        if (preferenceUtils.getAccountId() == 0L) {
            if (accountId != 0L) {
                // user has logged in, send login event to trackers
                mAppsFlyerTracker.trackLoginEvent(accountId);
                // Facebook and Fabric trackers may be null and are then skipped, while AppsFlyer
                // is called unconditionally here.
                if (mFacebookTracker != null)
                    mFacebookTracker.trackLoginEvent();
                if (mFabricTracker != null)
                    mFabricTracker.trackLoginEvent();

                // doLink gets the session token; both outcomes are only logged, and nothing later
                // in this method depends on the result.
                subscription.doLink(sessionToken, new Callback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        Log.d(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }
                });
            }
        }

        UserState userState = new UserState(isLoggedIn, accountId, sessionToken, jurisdiction, username);

        // new user has logged in with a different jurisdiction
        if (isLoggedIn) {
            // A login under a jurisdiction other than the saved one resets the initial cookies
            // after saving it. The match ignores case, so saved "GB" and incoming "gb" count as
            // the same.
            if (!mJurisdictionIdentifier.getJurisdiction().equalsIgnoreCase(jurisdiction)) {
                mJurisdictionIdentifier.save(jurisdiction, null);
                mCookiesUtils.setInitialCookies(mContext);
            }
        } else {
            // On logout the stored state keeps the saved jurisdiction instead of the incoming
            // value, which the one-argument overload passes as empty.
            userState.setJurisdiction(mJurisdictionIdentifier.getJurisdiction());
        }

        // store userState, bypass flag is set to false
        preferenceUtils.storeAccountId(accountId);
        preferenceUtils.storeUserState(userState);
        preferenceUtils.storePolicyBypass(false);

        if (isLoggedIn) {
            // The setup prompt is tried only on the first login; the flag is then cleared whether
            // or not the prompt showed.
            if (preferenceUtils.isFirstLogin()) {
                AuthReceiver.tryShowSetup(mContext);
            }
            preferenceUtils.storeFirstLogin(false);
        }

        // Cross-sell jurisdictions come from the server-backed preference when that is set.
        // Otherwise the local source is loaded, skipped if it is already loaded.
        if (preferenceUtils.isXSellFromServer()) {
            mXSellLocalDatasource.setJurisdictions(preferenceUtils.getXsellJurisdictions());
        } else if (!mXSellLocalDatasource.isLoaded()) {
            mXSellLocalDatasource.load();
        }

        // Runs after the user fields are set, since the login branch reads the session token back
        // from user.
        handleEvdeDexUserStateChanged(isLoggedIn);
    }

    /**
     * On logout clears the SSOID cookie and logs the account out of the EvdeDex SDK. Only a
     * successful logout hides the notification and marks the SDK uninitialized; a failure is just
     * logged.
     */
    private void handleEvdeDexUserStateChanged(final boolean isLoggedIn) {
        if(!isLoggedIn) {
            EvdeDexHandler.INSTANCE.setSsoidCookie(null);

            EvdeDex.logOut(mContext, EvdeDexHandler.INSTANCE.getAccountID(), mContext.getPackageName(),
                    new LogoutEvdeDexCallback() {
                        @Override
                        public void onLogoutSucceed() {
                            NotificationUI.hideNotification(mContext);

                            EvdeDexHandler.INSTANCE.setSDKInitialized(false);
                        }

                        @Override
                        public void onLogoutFailed() {
                            Log.d("-->", "Logout Failed from EvdeDex SDK");
                        }
                    });
        }
        else {
            EvdeDexHandler.INSTANCE.setSsoidCookie(user.getSessionToken());
        }
    }

    private boolean isDifferentUserState(final boolean isLoggedIn, final long accountId, final String sessionToken,
                                         final String jurisdiction, final String username) {
        // True if any of the five fields differs; the strings are compared through
        // Utils.areStringsEqual rather than equals on the user's value.
        return user.isLoggedIn() != isLoggedIn ||
                user.getAccountId() != accountId ||
                !Utils.areStringsEqual( user.getSessionToken(),sessionToken) ||
                !Utils.areStringsEqual( user.getJurisdiction(), jurisdiction) ||
                !Utils.areStringsEqual( user.getUsername(), username);
    }

    @JavascriptInterface
    public void userStateChanged(final boolean isLoggedIn) {
        // Status-only overload: passes account 0 and empty strings. A logout through it stores
        // account 0, so a later login with a real account counts as new for tracking.
        userStateChanged(isLoggedIn, 0, "", "", "", "");
    }

    @JavascriptInterface
    public void installedApps(final String callback, String... apps) {
        // The callback is spliced into script text, so only a plain or dotted identifier such as
        // window.onApps is accepted. Null or anything else returns with no reply.
        if (callback == null || !CALLBACK_NAME.matcher(callback).matches()) {
            return;
        }
        final List<String> availableApps = new ArrayList<>();
        // An empty apps array yields an empty list, which is still reported to the callback.
        for (String app : apps) {
            if (Utils.isPackageInstalled(mContext, app)) {
                availableApps.add(app);
            }
        }

        // JavaScript-interface calls arrive off the UI thread, while evaluateJavascript must run
        // on it, hence the hop.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // E.g. callback onApps and apps a and b with only a installed: on a market build
                // the page runs onApps(["a"],true); with the second argument being the
                // isMarketVersion result.
                Gson gson = new Gson();
                // evaluate the JS response
                mWebView.evaluateJavascript(callback + "(" + gson.toJson(availableApps.toArray()) + "," + Utils.isMarketVersion(mContext) + ");", null);
            }
        });
    }

    @JavascriptInterface
    public void openApp(final String app) {
        // Tried in order: launch the installed app, else the Play Store on a market build, else a
        // browser at the sideload URL looked up by stored jurisdiction and package.
        if (Utils.isPackageInstalled(mContext, app)) {
            ComponentOpener.openApp(mContext, app);
        } else if (Utils.isMarketVersion(mContext)) {
            ComponentOpener.openPlayStore(mContext, app);
        } else {
            String jurisdiction = preferenceUtils.getUserState().getJurisdiction();
            String sideloadUrl = mXSellLocalDatasource.getSideloadUrl(jurisdiction, app);
            ComponentOpener.openWebBrowser(mContext, sideloadUrl);
        }
    }
}
