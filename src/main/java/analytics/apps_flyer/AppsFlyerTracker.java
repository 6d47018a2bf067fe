/*
 * Sends AppsFlyer in-app events for login, registration, deposit and first deposit, each built as
 * a parameter map and passed to the shared AppsFlyerLib with the stored context. Registration and
 * both deposit events share four user fields from createCommonAppsFlyerParameters, and deposits
 * add revenue, payment method and currency. Login instead reads the attribution data kept by the
 * application component.
 */
package analytics.apps_flyer;

import android.content.Context;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

import ui.GameWrapperApplication;

import util.PreferenceUtils;

/**
 * Encapsulates AppsFlyer interaction.
 */
public final class AppsFlyerTracker {

    /**
     * Custom event name; ordinary deposits use the library's standard purchase type instead.
     */
    private static final String EVENT_FIRST_PURCHASE = "af_first_purchase";

    private final Context mContext;

    private final AppsFlyerLib mAppsFlyerLib ;

    private PreferenceUtils preferenceUtils ;

    public AppsFlyerTracker(Context context) {
        mContext = context;
        mAppsFlyerLib = GameWrapperApplication.getApplicationComponent().provideAppsFlyerLib();
        preferenceUtils = GameWrapperApplication.getApplicationComponent().providePreferenceUtils();
    }

    public void trackLoginEvent(long playerId){
        // This event signifies the login action. Parameters to this event are the source (af_rfr), sid (af_sid), promotion code (af_promotionCode), bid (af_bid), pid (af_pid) and player id (af_param_1)
        Map<String, Object> eventParams = new HashMap<String, Object>();
        Map<String, String> conversionData =
                GameWrapperApplication.getApplicationComponent().provideAppsFlyerConversionData();
        // Login is sent only when no account id is stored yet (0), the player id is non-zero and
        // attribution data exists. ConversionListener stores that data only for non-organic
        // installs.
        if(preferenceUtils.getAccountId() == 0 && playerId != 0 && conversionData != null) {

            // Keys absent from the conversion data put null values into the map rather than being
            // left out.
            eventParams.put("af_rfr", conversionData.get(AppsFlyerConstants.rfrInitialKey));

            eventParams.put("af_sid", conversionData.get(AppsFlyerConstants.sidInitialKey));

            eventParams.put("af_promotionCode", conversionData.get(AppsFlyerConstants.promoInitialKey));

            eventParams.put("af_bid", conversionData.get(AppsFlyerConstants.bidInitialKey));

            eventParams.put("af_pid", conversionData.get(AppsFlyerConstants.pidInitialKey));

            //Add playerId
            eventParams.put("af_param_1", playerId);

            // The event name af_login is a plain string, not a library constant.
            mAppsFlyerLib.trackEvent(mContext, "af_login", eventParams);
        }
    }

    public void trackRegistrationEvent(String username, String email, String source, String country) {
        mAppsFlyerLib.trackEvent(mContext, AFInAppEventType.COMPLETE_REGISTRATION, createCommonAppsFlyerParameters(username, email, source, country));
    }

    /**
     * Takes the same parameters as the first-deposit event; only the event type differs.
     */
    public void trackDepositEvent(double deposit, String paymentMethod, String currencyIso, String username, String email, String source, String country) {
        Map<String, Object> params = createCommonAppsFlyerParameters(username, email, source, country);

        params.put(AFInAppEventParameterName.REVENUE, deposit);
        params.put(AFInAppEventParameterName.CONTENT_TYPE, paymentMethod);
        params.put(AFInAppEventParameterName.CURRENCY, currencyIso);

        mAppsFlyerLib.trackEvent(mContext, AFInAppEventType.PURCHASE, params);
    }

    public void trackFirstDepositEvent(double deposit, String paymentMethod, String currencyIso, String username, String email, String source, String country) {
        Map<String, Object> params = createCommonAppsFlyerParameters(username, email, source, country);

        params.put(AFInAppEventParameterName.REVENUE, deposit);
        params.put(AFInAppEventParameterName.CONTENT_TYPE, paymentMethod);
        params.put(AFInAppEventParameterName.CURRENCY, currencyIso);

        mAppsFlyerLib.trackEvent(mContext, EVENT_FIRST_PURCHASE, params);
    }

    /**
     * Returns a fresh mutable HashMap so callers can add deposit fields. Username, source, email
     * and country go into PARAM_1 to PARAM_4 in that order.
     */
    private Map<String, Object> createCommonAppsFlyerParameters(String username, String email, String source, String country) {
        final Map<String, Object> params = new HashMap<>();

        params.put(AFInAppEventParameterName.PARAM_1, username);
        params.put(AFInAppEventParameterName.PARAM_2, source);
        params.put(AFInAppEventParameterName.PARAM_3, email);
        params.put(AFInAppEventParameterName.PARAM_4, country);
        return params;
    }

}
