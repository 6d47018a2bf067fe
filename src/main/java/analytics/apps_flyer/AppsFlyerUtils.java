/*
 * Wraps the shared AppsFlyerLib to attach a ConversionListener, which receives install attribution
 * and hands it to the given cookie helpers.
 */
package analytics.apps_flyer;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import ui.GameWrapperApplication;

import util.CookiesUtils;

public class AppsFlyerUtils {

    private Context mContext ;
    private AppsFlyerLib appsFlyerLib;
    private CookiesUtils cookiesUtils ;
    private AppsFlyerCookies appsFlyerCookies ;

    public AppsFlyerUtils(Context context, CookiesUtils cookiesUtils, AppsFlyerCookies appsFlyerCookies){
        mContext = context ;
        this.cookiesUtils = cookiesUtils ;
        this.appsFlyerCookies = appsFlyerCookies;
        initializeAppsFlyer() ;
    }

    private void initializeAppsFlyer() {
        appsFlyerLib = GameWrapperApplication.getApplicationComponent().provideAppsFlyerLib();
    }

    /**
     * Relies on the library fetched during construction; each call registers a new listener
     * instance.
     */
    public void registerConversionListener(){
        appsFlyerLib.registerConversionListener(mContext, new ConversionListener(cookiesUtils, appsFlyerCookies));
    }
}
