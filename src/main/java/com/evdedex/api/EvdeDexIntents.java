package com.evdedex.api;

import android.content.IntentFilter;

/**
 * Local broadcasts the SDK sends beside EvdeDexCallback (the token expired).
 */
public class EvdeDexIntents {

    public static final String LP_ON_TOKEN_EXPIRED_INTENT_ACTION = "LP_ON_TOKEN_EXPIRED_INTENT_ACTION";

    /**
     * Returns a new filter on each call, so callers may add their own actions to it.
     */
    public static IntentFilter getIntentFilterForAllEvents() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(LP_ON_TOKEN_EXPIRED_INTENT_ACTION);
        return filter;
    }
}
