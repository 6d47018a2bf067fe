/*
 * Keeps per-brand state for the chat connection: the authentication parameters set by the caller,
 * which brands are authenticated, and the callbacks waiting for that. Service domains fetched from
 * CSDS are written to PreferenceManager, keyed by service name and brand. The socket URL is
 * rebuilt from the messaging domain on every call. waitForAuthentication and setAuthenticated work
 * as a pair: waiters queue until the brand is marked authenticated or fails with an error, and
 * then each waiter is told once.
 */
package com.evdedex.messaging.controller;

import com.evdedex.infra.ICallback;
import com.evdedex.infra.Infra;
import com.evdedex.infra.LPAuthenticationParams;
import com.evdedex.infra.managers.PreferenceManager;
import com.evdedex.monitoring.requests.CSDSRequest;
import com.evdedex.monitoring.sdk.callbacks.IMonitoringCallback;
import com.evdedex.monitoring.sdk.callbacks.MonitoringErrorType;
import com.evdedex.monitoring.utils.DomainBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per brand: the token the socket is opened with and the service domains from CSDS (kept in the
 * stored values under the service's name).
 */
public class AccountsController {

    public static final String ASYNC_MESSAGING_SERVICE = "asyncMessagingEnt";
    /** The file host. */
    public static final String SWIFT_SERVICE = "swift";
    /**
     * The first placeholder takes the messaging domain and the second takes the brand id.
     */
    private static final String CONNECTION_URL = "wss://%1$s/ws_api/account/%2$s/messaging/consumer?v=3";

    private final Map<String, LPAuthenticationParams> mAuthenticationParams = new HashMap<>();
    /**
     * Brands whose session has started. Waiters for a brand in this set are answered at once.
     */
    private final Set<String> mAuthenticated = new HashSet<>();
    /**
     * Callbacks queued per brand until setAuthenticated releases them. A brand's list is created
     * on first use.
     */
    private final Map<String, List<ICallback<Void, Exception>>> mAuthenticationWaiters = new HashMap<>();

    public synchronized void setAuthenticationParams(String brandId, LPAuthenticationParams authenticationParams) {
        mAuthenticationParams.put(brandId, authenticationParams);
    }

    public synchronized String getToken(String brandId) {
        LPAuthenticationParams params = mAuthenticationParams.get(brandId);
        // Returns null both when no parameters were set for the brand and when the parameters
        // carry no auth key.
        return params == null ? null : params.getAuthKey();
    }

    public String getServiceUrl(String brandId, String service) {
        // Reads what fetchDomains stored under the service name for this brand. Returns null when
        // nothing was stored.
        return PreferenceManager.getInstance().getStringValue(service, brandId, null);
    }

    /**
     * The chat socket's URL; null until the brand's domains are fetched.
     */
    public String getConnectionUrl(String brandId) {
        String domain = getServiceUrl(brandId, ASYNC_MESSAGING_SERVICE);
        return domain == null ? null : String.format(CONNECTION_URL, domain, brandId);
    }

    public List<String> getCertificatePinningKeys(String brandId) {
        return null;
    }

    /**
     * Asks CSDS for the brand's service domains and stores them.
     */
    public void fetchDomains(final String brandId, final ICallback<Void, Exception> callback) {
        new CSDSRequest(DomainBuilder.getCsdsDomain(Infra.instance.getApplicationContext(), brandId), brandId,
                new IMonitoringCallback<HashMap<String, String>, Exception>() {
                    @Override
                    public void onSuccess(HashMap<String, String> domains) {
                        // Every service in the reply is stored under its own name, not only the
                        // messaging one.
                        for (Map.Entry<String, String> domain : domains.entrySet()) {
                            PreferenceManager.getInstance().setStringValue(domain.getKey(), brandId, domain.getValue());
                        }
                        // A reply without the messaging domain counts as a failure.
                        // ConnectionController.connect reconnects on success and would otherwise
                        // find no URL again.
                        if (getConnectionUrl(brandId) == null) {
                            callback.onError(new Exception("CSDS has no " + ASYNC_MESSAGING_SERVICE + " for brand " + brandId));
                        } else {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError(MonitoringErrorType errorType, Exception error) {
                        // When no exception is given, the error type's name becomes the message.
                        callback.onError(error != null ? error : new Exception(errorType.name()));
                    }
                }).execute();
    }

    /**
     * Tells the callback at once (returning false) when the brand is authenticated, else keeps it
     * for setAuthenticated (returning true).
     */
    public boolean waitForAuthentication(String brandId, ICallback<Void, Exception> callback) {
        // The check and the enqueue happen under one lock, so setAuthenticated cannot drain the
        // list between them. The callback runs outside the lock.
        synchronized (this) {
            if (!mAuthenticated.contains(brandId)) {
                if (!mAuthenticationWaiters.containsKey(brandId)) {
                    mAuthenticationWaiters.put(brandId, new ArrayList<ICallback<Void, Exception>>());
                }
                mAuthenticationWaiters.get(brandId).add(callback);
                return true;
            }
        }
        callback.onSuccess(null);
        return false;
    }

    /**
     * The brand's session started (error null) or could not (the waiters get the error).
     */
    public void setAuthenticated(String brandId, boolean authenticated, Exception error) {
        List<ICallback<Void, Exception>> waiters = null;
        synchronized (this) {
            if (authenticated) {
                mAuthenticated.add(brandId);
            } else {
                mAuthenticated.remove(brandId);
            }
            // Marking a brand unauthenticated with a null error leaves its waiters queued for a
            // later outcome.
            if (authenticated || error != null) {
                waiters = mAuthenticationWaiters.remove(brandId);
            }
        }
        // Waiters are called after the lock is released, so a callback may call back into this
        // controller.
        for (int i = 0; waiters != null && i < waiters.size(); i++) {
            if (authenticated) {
                waiters.get(i).onSuccess(null);
            } else {
                waiters.get(i).onError(error);
            }
        }
    }

    public synchronized void clear(String brandId) {
        mAuthenticated.remove(brandId);
        mAuthenticationWaiters.remove(brandId);
        mAuthenticationParams.remove(brandId);
        // Only the messaging domain is removed from the stored values. Other stored services stay.
        PreferenceManager.getInstance().remove(ASYNC_MESSAGING_SERVICE, brandId);
    }
}
