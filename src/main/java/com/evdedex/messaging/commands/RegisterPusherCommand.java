/*
 * Registers the device's push token with the pusher service for a brand once that brand's
 * authentication has completed. execute wraps a success and error handler in a
 * SynchronizedAuthenticationCompletedCallback; on success it builds the register URL, collects
 * consumer id, app id, push token, account token and certificate pinning keys, and sends a
 * PushRequest that reports to the registration callback. Errors go to that callback when one was
 * given. If the wrapper reports it was registered and authentication params exist, a connect for
 * the brand is started.
 */
package com.evdedex.messaging.commands;

import android.support.annotation.Nullable;

import com.evdedex.infra.Command;
import com.evdedex.infra.ICallback;
import com.evdedex.infra.LPAuthenticationParams;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.http.requests.PushRequest;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.model.SynchronizedAuthenticationCompletedCallback;

import java.util.List;

public class RegisterPusherCommand implements Command {

    private static final String TAG = RegisterPusherCommand.class.getSimpleName();
    private final Messaging mController;

    private String mBrandId;
    private String mToken;
    private String mAppId;

    /**
     * May be null; the error path checks it, while the success path hands it to the request as it
     * is.
     */
    @Nullable private ICallback<Void, Exception> mRegistrationCompletedCallback;
    private final LPAuthenticationParams mLpAuthParams;

    public RegisterPusherCommand(Messaging controller, String brandId,
                                 String appId, String token,
                                 LPAuthenticationParams lpAuthParams,
                                 ICallback<Void, Exception> registrationCompletedCallback) {
        mController = controller;
        mBrandId = brandId;
        mToken = token;
        mAppId = appId;
        mLpAuthParams = lpAuthParams;
        mRegistrationCompletedCallback = registrationCompletedCallback;
    }

    private static final String PUSHER_URL = "https://%s/api/account/%s/device/register";

    @Override
    public void execute() {
        LPMobileLog.i(TAG, "execute register pusher");

        SynchronizedAuthenticationCompletedCallback authenticationCompletedCallback =
                new SynchronizedAuthenticationCompletedCallback(mController.mAccountsController, mBrandId,
                        new ICallback<Void, Exception>() {
                            @Override
                            public void onSuccess(Void result) {
                                // Pinning keys are read per brand at send time and passed to the
                                // request.
                                List<String> certificatePinningKeys = mController.mAccountsController.getCertificatePinningKeys(mBrandId);
                                String url = String.format(PUSHER_URL,
                                        mController.mAccountsController.getServiceUrl(mBrandId,
                                                "pusher"), mBrandId);
                                LPMobileLog.i(TAG, "Running register pusher");
                                new PushRequest(url,
                                        mController.amsUsers.getConsumerId(mBrandId),
                                        mAppId,
                                        mToken,
                                        mController.mAccountsController.getToken(mBrandId),
                                        certificatePinningKeys)
                                        .setCallback(mRegistrationCompletedCallback)
                                        .execute();
                            }

                            @Override
                            public void onError(Exception error) {
                                if (mRegistrationCompletedCallback != null){
                                    mRegistrationCompletedCallback.onError(error);
                                }
                            }
                        });

        // The return value tells whether the wrapper was registered and is waiting for
        // authentication to finish.
        boolean authenticationCompletedCallbackRegistered = authenticationCompletedCallback.executeWithReturnValue();

        // A connect is started only when the callback was registered and authentication params
        // were supplied; with null params no connect is made here.
        if (authenticationCompletedCallbackRegistered && mLpAuthParams != null){
            mController.connect(mBrandId, mLpAuthParams, null, true);
        }
    }
}
