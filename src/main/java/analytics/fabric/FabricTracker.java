/*
 * Sends app-launch, sign-up, login and deposit events to the Answers logger supplied by the
 * application component. Each method builds one event object and passes it straight to that
 * logger. The only shared state is the logger, fetched once in the constructor.
 */
package analytics.fabric;

import android.content.Context;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.answers.SignUpEvent;

import java.math.BigDecimal;
import java.util.Currency;

import ui.GameWrapperApplication;

public class FabricTracker {

    private final Context mContext;
    private final Answers answersLogger;

    /**
     * The logger comes from the static application component, so that component must be set up
     * before any tracker is constructed.
     */
    public FabricTracker(Context context) {
        this.mContext = context;
        this.answersLogger = GameWrapperApplication.getApplicationComponent().provideFabricEventsLogger();
    }

    public void trackAppInstallFirstLaunchEvent() {
        answersLogger.logCustom(new CustomEvent("appInstallFirstLaunch"));
    }

    public void trackAppLaunch() {
        answersLogger.logCustom(new CustomEvent("appLaunch"));
    }

    public void trackRegistrationEvent() {
        answersLogger.logSignUp(new SignUpEvent());
    }

    public void trackLoginEvent() {
        answersLogger.logLogin(new LoginEvent());
    }

    /**
     * BigDecimal.valueOf goes through Double.toString, so 10.1 becomes exactly 10.1 rather than
     * its long binary expansion. Currency.getInstance throws IllegalArgumentException for a code
     * that is not a valid ISO 4217 code, such as "EURO", and then nothing is logged.
     */
    public void trackDepositEvent(double amount, String itemType, String currencyCode) {
        PurchaseEvent purchaseEvent = new PurchaseEvent();
        purchaseEvent.putItemPrice(BigDecimal.valueOf(amount))
                .putCurrency(Currency.getInstance(currencyCode))
                .putItemType(itemType);
        answersLogger.logPurchase(purchaseEvent);
    }

    /**
     * Logs the same purchase event, with the same price, currency and item type fields, as
     * trackDepositEvent.
     */
    public void trackFirstDepositEvent(double amount, String itemType, String currencyCode) {
        PurchaseEvent purchaseEvent = new PurchaseEvent();
        purchaseEvent.putItemPrice(BigDecimal.valueOf(amount))
                .putCurrency(Currency.getInstance(currencyCode))
                .putItemType(itemType);
        answersLogger.logPurchase(purchaseEvent);
    }
}
