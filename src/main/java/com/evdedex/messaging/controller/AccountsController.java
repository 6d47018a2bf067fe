package com.evdedex.messaging.controller;

import com.evdedex.infra.ICallback;
import com.evdedex.infra.Infra;
import com.evdedex.infra.LPAuthenticationParams;
import com.evdedex.infra.managers.PreferenceManager;
import com.evdedex.monitoring.requests.CSDSRequest;
import com.evdedex.monitoring.sdk.callbacks.IMonitoringCallback;
import com.evdedex.monitoring.sdk.callbacks.MonitoringErrorType;
import com.evdedex.monitoring.utils.DomainBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per brand: the token the socket is opened with and the service domains from CSDS (kept in the
 * stored values under the service's name).
 */
public class AccountsController {

    public static final String ASYNC_MESSAGING_SERVICE = "asyncMessagingEnt";
    private static final String CONNECTION_URL = "wss://%1$s/ws_api/account/%2$s/messaging/consumer?v=3";

    private final Map<String, LPAuthenticationParams> mAuthenticationParams = new HashMap<>();

    public synchronized void setAuthenticationParams(String brandId, LPAuthenticationParams authenticationParams) {
        mAuthenticationParams.put(brandId, authenticationParams);
    }

    public synchronized String getToken(String brandId) {
        LPAuthenticationParams params = mAuthenticationParams.get(brandId);
        return params == null ? null : params.getAuthKey();
    }

    public String getServiceUrl(String brandId, String service) {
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
                        for (Map.Entry<String, String> domain : domains.entrySet()) {
                            PreferenceManager.getInstance().setStringValue(domain.getKey(), brandId, domain.getValue());
                        }
                        if (getConnectionUrl(brandId) == null) {
                            callback.onError(new Exception("CSDS has no " + ASYNC_MESSAGING_SERVICE + " for brand " + brandId));
                        } else {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError(MonitoringErrorType errorType, Exception error) {
                        callback.onError(error != null ? error : new Exception(errorType.name()));
                    }
                }).execute();
    }

    public synchronized void clear(String brandId) {
        mAuthenticationParams.remove(brandId);
        PreferenceManager.getInstance().remove(ASYNC_MESSAGING_SERVICE, brandId);
    }
}
