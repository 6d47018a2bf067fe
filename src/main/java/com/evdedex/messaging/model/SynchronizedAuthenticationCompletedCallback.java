package com.evdedex.messaging.model;

import com.evdedex.infra.ICallback;
import com.evdedex.messaging.controller.AccountsController;

/**
 * Runs the callback once the brand is authenticated (its session on the socket started): at once
 * if it already is, else when it is (or fails to be).
 */
public class SynchronizedAuthenticationCompletedCallback {

    private final AccountsController mAccountsController;
    private final String mBrandId;
    private final ICallback<Void, Exception> mCallback;

    public SynchronizedAuthenticationCompletedCallback(AccountsController accountsController, String brandId, ICallback<Void, Exception> callback) {
        mAccountsController = accountsController;
        mBrandId = brandId;
        mCallback = callback;
    }

    /**
     * @return true when the callback waits for the authentication (the caller should connect)
     */
    public boolean executeWithReturnValue() {
        // Asks the controller anew on each call; nothing is cached here, and the same callback is
        // passed every time.
        return mAccountsController.waitForAuthentication(mBrandId, mCallback);
    }
}
