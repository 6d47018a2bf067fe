// Stand-in for Answers' PurchaseEvent (the Fabric SDK is not served): price, currency and item
// type become the event's attributes.
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public class PurchaseEvent extends AnswersEvent {
    public PurchaseEvent() {
        super("purchase");
    }

    public PurchaseEvent putItemPrice(BigDecimal itemPrice) {
        mAttributes.put("itemPrice", itemPrice);
        return this;
    }

    public PurchaseEvent putCurrency(Currency currency) {
        mAttributes.put("currency", currency.getCurrencyCode());
        return this;
    }

    public PurchaseEvent putItemType(String itemType) {
        mAttributes.put("itemType", itemType);
        return this;
    }
}
