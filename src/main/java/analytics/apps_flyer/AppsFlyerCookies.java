/*
 * Turns install conversion data into web-view cookies for the current jurisdiction's domain. The
 * constructor resolves that domain from stored preferences and builds a CookiesUtils bound to it
 * and the web view. createCookies then checks each known attribution key and writes one or more
 * cookies per valid value through setConversionDataCookie. It also collects key=value pairs, which
 * end up joined into a single TrackingTags cookie.
 */
package analytics.apps_flyer;

import domain.jurisdiction.JurisdictionIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ui.GameWrapperApplication;
import ui.webview.GameWrapperWebView;

import util.CookiesUtils;
import util.Log;
import util.PreferenceUtils;

public class AppsFlyerCookies {
    private PreferenceUtils mPreferenceUtils ;
    private CookiesUtils cookiesUtils ;
    private String domainUrl ;

    public AppsFlyerCookies(GameWrapperWebView webView){
        mPreferenceUtils = GameWrapperApplication.getApplicationComponent().providePreferenceUtils();
        // The domain is fixed at construction, so a later domain change in preferences is not
        // picked up by this instance.
        domainUrl = JurisdictionIdentifier.domainFor(mPreferenceUtils.getCurrentDomain(), JurisdictionIdentifier.jurisdiction());
        cookiesUtils = new CookiesUtils(domainUrl, webView, mPreferenceUtils);
    }

    /**
     * Each key is used only if it is present and accepted by cookiesUtils.isValid; missing keys
     * are skipped silently. The TrackingTags cookie is always written, as an empty string when no
     * key passed.
     */
    public void createCookies(Map<String,String> conversionData) {

        List<String> arrayQueryCookies = new ArrayList<String>();

        if(conversionData.containsKey(AppsFlyerConstants.pidInitialKey)
                && cookiesUtils.isValid(conversionData.get(AppsFlyerConstants.pidInitialKey))){
            Log.d("----------Non-Organic Params------------", "pidValue="+conversionData.get(AppsFlyerConstants.pidInitialKey));
            // The pid and bid cookies are written without an expires attribute, which makes them
            // session cookies, unlike the others, which last expireDays.
            setConversionDataCookie(AppsFlyerConstants.pidCookie, conversionData.get(AppsFlyerConstants.pidInitialKey),false);
            arrayQueryCookies.add(AppsFlyerConstants.pidCookie+"="+conversionData.get(AppsFlyerConstants.pidInitialKey));
        }

        if(conversionData.containsKey(AppsFlyerConstants.bidInitialKey)
                && cookiesUtils.isValid(conversionData.get(AppsFlyerConstants.bidInitialKey))){
            Log.d("----------Non-Organic Params------------", "bidValue="+conversionData.get(AppsFlyerConstants.bidInitialKey));
            setConversionDataCookie(AppsFlyerConstants.bidCookie, conversionData.get(AppsFlyerConstants.bidInitialKey),false);
            arrayQueryCookies.add(AppsFlyerConstants.bidCookie+"="+conversionData.get(AppsFlyerConstants.bidInitialKey));
        }


        //process rfr value
        if(conversionData.containsKey(AppsFlyerConstants.rfrInitialKey)
                && cookiesUtils.isValid(conversionData.get(AppsFlyerConstants.rfrInitialKey))){
            Log.d("----------Non-Organic Params------------", "rfrValue="+conversionData.get(AppsFlyerConstants.rfrInitialKey));
            // One rfr value feeds three cookies: PI as is, pi with the literal prefix partner, and
            // rfr. For example, rfr=abc gives PI=abc, pi=partnerabc and rfr=abc.
            setConversionDataCookie(AppsFlyerConstants.PICookie, conversionData.get(AppsFlyerConstants.rfrInitialKey), true);
            setConversionDataCookie(AppsFlyerConstants.piCookie, "partner"+conversionData.get(AppsFlyerConstants.rfrInitialKey), true);
            setConversionDataCookie(AppsFlyerConstants.rfrCookie, conversionData.get(AppsFlyerConstants.rfrInitialKey), true);
            arrayQueryCookies.add(AppsFlyerConstants.rfrInitialKey+"="+conversionData.get(AppsFlyerConstants.rfrInitialKey));
        }

        if(conversionData.containsKey(AppsFlyerConstants.sidInitialKey)
                && cookiesUtils.isValid(conversionData.get(AppsFlyerConstants.sidInitialKey))){
            Log.d("----------Non-Organic Params------------", "sidValue="+conversionData.get(AppsFlyerConstants.sidInitialKey));
            // The sid value is only added to the tracking tags; it gets no cookie of its own.
            arrayQueryCookies.add(AppsFlyerConstants.sidInitialKey+"="+conversionData.get(AppsFlyerConstants.sidInitialKey));
        }

        if(conversionData.containsKey(AppsFlyerConstants.promoInitialKey)
                && cookiesUtils.isValid(conversionData.get(AppsFlyerConstants.promoInitialKey))){
            Log.d("----------Non-Organic Params------------", "promotionCodeValue="+conversionData.get(AppsFlyerConstants.promoInitialKey));
            setConversionDataCookie(AppsFlyerConstants.spiCookie, conversionData.get(AppsFlyerConstants.promoInitialKey), true);
            setConversionDataCookie(AppsFlyerConstants.UICookie, conversionData.get(AppsFlyerConstants.promoInitialKey), true);

            arrayQueryCookies.add(AppsFlyerConstants.promoInitialKey+"="+conversionData.get(AppsFlyerConstants.promoInitialKey));
        }


        StringBuilder cookies = new StringBuilder();
        for (String arrayQueryCookie : arrayQueryCookies)
        {
            // Every pair gets a trailing ampersand, so pid=x and sid=y become pid=x&sid=y&, with
            // the last ampersand kept.
            cookies.append(arrayQueryCookie+"&");
        }

        String cookiesQuery = cookies.toString();
        setConversionDataCookie(AppsFlyerConstants.trackingTagsCookie, cookiesQuery, true);

    }

    /**
     * Builds a raw cookie string of key=value and stores it for domainUrl. When isExpire is set,
     * it adds an expires attribute dated expireDays ahead.
     */
    private void setConversionDataCookie(String key, String value, boolean isExpire) {
        String cookie  = null;
        if (isExpire) {
            cookie = key + "=" + value + "; expires=" +  cookiesUtils.getExpireDate(AppsFlyerConstants.expireDays);
        }else {
            cookie = key + "=" + value ;
        }
        cookiesUtils.setCookie(domainUrl, cookie);
    }

}
