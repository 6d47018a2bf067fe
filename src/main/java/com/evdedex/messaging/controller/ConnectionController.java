/*
 * Builds the socket parameters from AccountsController's URL and token, fetching the brand's
 * domains first when no URL is known, and opens the socket through SocketManager. Socket events
 * update a per-brand ready set and are forwarded to Messaging. Token-expiry codes go to
 * onTokenExpired instead of the ordinary close or error handlers. The class also keeps the
 * per-brand clock offset that GetClockTask measures.
 */
package com.evdedex.messaging.controller;

import com.evdedex.infra.ICallback;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.model.SocketConnectionParams;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.messaging.Messaging;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Opens and closes the brand's chat socket with the brand's token and reports what happens to it:
 * open, closed, or refused for an expired token (HTTP 401 on upgrade, close code 4401).
 */
public class ConnectionController {

    private static final String TAG = ConnectionController.class.getSimpleName();
    /**
     * Passed to SocketConnectionParams as the connection timeout, in milliseconds.
     */
    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int TOKEN_EXPIRED_HTTP = 401;
    private static final int TOKEN_EXPIRED_CLOSE_CODE = 4401;

    private final Messaging mController;
    /**
     * Brands whose socket has opened and has not since closed, failed or been disconnected.
     * isSocketReady reads this set.
     */
    private final Set<String> mReady = new HashSet<>();
    private final Map<String, Long> mClockDiffs = new HashMap<>();

    public ConnectionController(Messaging controller) {
        mController = controller;
    }

    public void connect(final String brandId) {
        final String url = mController.mAccountsController.getConnectionUrl(brandId);
        if (url == null) {
            mController.mAccountsController.fetchDomains(brandId, new ICallback<Void, Exception>() {
                @Override
                public void onSuccess(Void value) {
                    // Retried once the domains are stored. fetchDomains reports an error, not
                    // success, when the messaging domain is still absent, so this does not recurse
                    // on a missing URL.
                    connect(brandId);
                }

                @Override
                public void onError(Exception exception) {
                    LPMobileLog.e(TAG, exception);
                    mController.onConnectionError(brandId, exception.getMessage());
                }
            });
            return;
        }
        SocketConnectionParams params = new SocketConnectionParams(url, CONNECT_TIMEOUT_MS,
                mController.mAccountsController.getCertificatePinningKeys(brandId));
        // The token goes in the upgrade request's Authorization header with a jwt prefix.
        params.addHeader("Authorization", "jwt " + mController.mAccountsController.getToken(brandId));
        SocketManager.getInstance().connect(params, mController.getGeneralResponseHandler(), new SocketManager.SocketStateListener() {
            @Override
            public void onOpen() {
                setReady(brandId, true);
                mController.onSocketOpen(brandId);
            }

            @Override
            public void onClosed(int code, String reason) {
                setReady(brandId, false);
                // Close code 4401 means the token expired, so the token handler runs instead of
                // the ordinary close handler.
                if (code == TOKEN_EXPIRED_CLOSE_CODE) {
                    mController.onTokenExpired(brandId);
                } else {
                    mController.onSocketClosed(brandId);
                }
            }

            @Override
            public void onFailure(int httpCode, Throwable error) {
                setReady(brandId, false);
                // An HTTP 401 on the upgrade is the same expiry case, reached before the socket
                // opened.
                if (httpCode == TOKEN_EXPIRED_HTTP) {
                    mController.onTokenExpired(brandId);
                } else {
                    // String.valueOf turns a null message into the text "null" instead of passing
                    // null on.
                    mController.onConnectionError(brandId, String.valueOf(error.getMessage()));
                }
            }
        });
    }

    public void disconnect(String brandId) {
        // The brand is marked not ready before the disconnect, so tasks that check isSocketReady
        // stop at once. With no known URL there is no socket to close.
        setReady(brandId, false);
        String url = mController.mAccountsController.getConnectionUrl(brandId);
        if (url != null) {
            SocketManager.getInstance().disconnect(url);
        }
    }

    private synchronized void setReady(String brandId, boolean ready) {
        if (ready) {
            mReady.add(brandId);
        } else {
            mReady.remove(brandId);
        }
    }

    public synchronized boolean isSocketReady(String brandId) {
        return mReady.contains(brandId);
    }

    /**
     * The difference between the service's clock and this device's, as GetClockTask measured it
     * (0 until then).
     */
    public synchronized long getClockDiff(String brandId) {
        Long diff = mClockDiffs.get(brandId);
        // A brand that was never measured gets 0, so the device clock is used as it is.
        return diff == null ? 0 : diff;
    }

    public synchronized void setClockDiff(String brandId, long clockDiff) {
        mClockDiffs.put(brandId, clockDiff);
    }
}
