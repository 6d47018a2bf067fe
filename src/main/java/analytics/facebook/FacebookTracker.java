/*
 * Reports app-launch, registration, login and deposit events to the Facebook app-events logger
 * supplied by the application component. Launch, registration and login events are logged by name
 * alone. Deposits go through logPurchase with the amount, currency and a parameter bundle holding
 * the content type. The launch names are public constants and match the custom event names the
 * Answers tracker uses.
 */
package analytics.facebook;

import android.os.Bundle;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

import ui.GameWrapperApplication;

public class FacebookTracker {

    private final AppEventsLogger appEventsLogger;
    public static final String EVENT_APPLICATION_FIRST_LAUNCH = "appInstallFirstLaunch";
    public static final String EVENT_APPLICATION_LAUNCH = "appLaunch";
    /**
     * A custom event name, whereas registration uses the SDK's standard completed-registration
     * name.
     */
    private final String LOGIN_EVENT = "Complete Login";

    /**
     * Needs the static application component to be set up before construction.
     */
    public FacebookTracker() {
        this.appEventsLogger = GameWrapperApplication.getApplicationComponent().provideFacebookAppEventsLogger();
    }

    public void trackAppInstallFirstLaunchEvent(){
        appEventsLogger.logEvent(EVENT_APPLICATION_FIRST_LAUNCH);
    }

    public void trackAppLaunch(){
        appEventsLogger.logEvent(EVENT_APPLICATION_LAUNCH);
    }

    public void trackRegistrationEvent() {
        appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);
    }

    public void trackLoginEvent() {
        appEventsLogger.logEvent(LOGIN_EVENT);
    }

    /**
     * Currency.getInstance throws for a code that is not valid ISO 4217, and then no purchase is
     * logged. The content type is sent in the bundle under the SDK's content-type parameter key.
     */
    public void trackDepositEvent(double amount, String contentType, String currencyCode) {
        Bundle parameters = new Bundle();
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType);
        appEventsLogger.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance(currencyCode), parameters);
    }

    public void trackFirstDepositEvent(double amount, String contentType, String currencyCode) {
        Bundle parameters = new Bundle();
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType);
        appEventsLogger.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance(currencyCode), parameters);
    }
}
