/*
 * Receives AppsFlyer attribution callbacks. Install conversion data is logged, kept on the
 * application component when not organic for later login tracking, and turned into cookies once.
 * Failures and app-open attribution are only logged.
 */
package analytics.apps_flyer;

import com.appsflyer.AppsFlyerConversionListener;

import java.util.Map;

import ui.GameWrapperApplication;

import util.CookiesUtils;
import util.Log;

public class ConversionListener implements AppsFlyerConversionListener{

    private CookiesUtils cookiesUtils ;
    private AppsFlyerCookies appsFlyerCookies ;

    public ConversionListener(CookiesUtils cookiesUtils, AppsFlyerCookies appsFlyerCookies) {
        this.cookiesUtils = cookiesUtils ;
        this.appsFlyerCookies = appsFlyerCookies;
    }

    @Override
    public void onInstallConversionDataLoaded(final Map<String, String> conversionData) {
        for (String attrName : conversionData.keySet()) {
            Log.e("AppsFlyer_4.8.11", "attribute: " + attrName + " = " + conversionData.get(attrName));
        }
        // Only non-organic data is stored, so after an organic install nothing is stored here for
        // trackLoginEvent to send.
        if (!conversionData.get("af_status").equals("Organic")) {
            //use in Tracking
            GameWrapperApplication.getApplicationComponent().setAppsFlyerConversionData(conversionData);
        }
        // Cookies are only created when no pid cookie is set yet.
        if(cookiesUtils.getCookie(AppsFlyerConstants.pidCookie) == null){
            // Runs whatever af_status says; once a pid cookie exists, later callbacks leave all
            // cookies untouched.
            appsFlyerCookies.createCookies(conversionData);
        }
    }

    @Override
    public void onInstallConversionFailure(String errorMessage) {
        Log.e("AppsFlyer_4.8.11", "error getting conversion data: " + errorMessage);
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> attributionData) {
        // App-open attribution is only logged; nothing is stored or written as cookies.
        for (String attrName : attributionData.keySet()) {
            Log.e("AppsFlyer_4.8.11", "attribute: " + attrName + " = " + attributionData.get(attrName));
        }
    }

    @Override
    public void onAttributionFailure(String errorMessage) {
        Log.e("AppsFlyer_4.8.11", "error onAttributionFailure : " + errorMessage);
    }
}
