package analytics;

import analytics.apps_flyer.AppsFlyerTracker;
import analytics.fabric.FabricTracker;
import analytics.facebook.FacebookTracker;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.valtero.R;

import util.Log;

/**
 * Bridge exposed to WebView JavaScript; each tracking call fans out to AppsFlyer, Fabric and, when
 * configured, Facebook.
 */
public class AnalyticsJavascriptInterface {

    public static final String JS_APPS_FLYER_ANALYTICS = "BFMarketing";

    private final AppsFlyerTracker mAppsFlyerTracker;
    private FabricTracker mAnswersTracker;
    private FacebookTracker mFacebookTracker;

    public AnalyticsJavascriptInterface(Context context) {
        mAppsFlyerTracker = new AppsFlyerTracker(context);
        mAnswersTracker = new FabricTracker(context);
        // Facebook tracking is built only when facebook_app_id is non-empty, so mFacebookTracker
        // may stay null and every use must check it.
        if (!context.getResources().getString(R.string.facebook_app_id).isEmpty()) {
            mFacebookTracker = new FacebookTracker();
        }
    }

    /**
     * Called from page script through the JavaScript bridge; currencyIso is accepted but not
     * passed to any tracker here.
     */
    @JavascriptInterface
    public void trackRegistrationEvent(String username, String email, String source, String currencyIso, String country) {

        /*AppsFlyer event 'complete registration' requires parameters:
        param_1: Username
        param_2: Source (omniture key)
        param_3: Email
        param_4: Country
        */
        mAppsFlyerTracker.trackRegistrationEvent(username, email, source, country);
        // Fabric and Facebook registration events carry no user fields; only AppsFlyer receives
        // them.
        mAnswersTracker.trackRegistrationEvent();
        if (mFacebookTracker != null) {
            mFacebookTracker.trackRegistrationEvent();
        }
        Log.e("AppsFlyer_4.7.3","!!!!!trackRegistrationEvent");
    }

    /**
     * deposit is sent as revenue alongside the payment method and currency code, as in the
     * first-deposit call below.
     */
    @JavascriptInterface
    public void trackDepositEvent(double deposit, String depositType, String currencyIso, String username, String email, String source, String country) {
        /*AppsFlyer event 'deposit' requires parameters:
        af_revenue
        af_content_type (payment method)
        af_currency (iso currency code)
        param_1: username
        param_2: source (omniture key)
        param_3: Email
        param_4: Country
        */
        mAppsFlyerTracker.trackDepositEvent(deposit, depositType, currencyIso, username, email, source, country);
        mAnswersTracker.trackDepositEvent(deposit, depositType, currencyIso);
        if (mFacebookTracker != null) {
            mFacebookTracker.trackDepositEvent(deposit, depositType, currencyIso);
        }
    }

    /**
     * Separate from trackDepositEvent so AppsFlyer can record a distinct first-purchase event; the
     * other trackers get their own first-deposit call.
     */
    @JavascriptInterface
    public void trackFirstDepositEvent(double deposit, String depositType, String currencyIso, String username, String email, String source, String country) {
        /*AppsFlyer event 'first deposit' requires parameters:
        af_revenue
        af_content_type (payment method)
        af_currency (iso currency code)
        param_1: username
        param_2: source (omniture key)
        param_3: Email
        param_4: Country
        */
        mAppsFlyerTracker.trackFirstDepositEvent(deposit, depositType, currencyIso, username, email, source, country);
        mAnswersTracker.trackFirstDepositEvent(deposit, depositType, currencyIso);
        if (mFacebookTracker != null) {
            mFacebookTracker.trackFirstDepositEvent(deposit, depositType, currencyIso);
        }
    }

}
