/*
 * Fetches a brand's service map from CSDS. execute formats a URL from the domain and brand id,
 * then sends a GET through HttpHandler with a 30-second timeout. A successful reply is parsed into
 * a map from service name to base URI and passed to the constructor's callback through onSuccess.
 * An empty body, an empty baseURIs array, malformed JSON and a transport failure each go to
 * onError with CSDS_ERROR.
 */
package com.evdedex.monitoring.requests;

import android.text.TextUtils;

import com.evdedex.infra.ICallback;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.http.HttpHandler;
import com.evdedex.infra.network.http.request.HttpGetRequest;
import com.evdedex.monitoring.Command;
import com.evdedex.monitoring.sdk.callbacks.IMonitoringCallback;
import com.evdedex.monitoring.sdk.callbacks.MonitoringErrorType;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CSDSRequest implements Command {
    private static final String TAG = CSDSRequest.class.getSimpleName();

    /**
     * The first placeholder takes the domain and the second takes the brand id. Neither is
     * encoded, so both must already be valid inside a URL.
     */
    private static final String CSDS_URL =
            "https://%1$s/csdr/account/%2$s/service/baseURI.json?version=1.0";
    /**
     * In milliseconds, so 30000 gives a 30-second limit.
     */
    private static final int CSDS_REQUEST_TIMEOUT = 30000;

    private IMonitoringCallback mCallback;
    private String mBrandId;
    private String mDomain;

    public CSDSRequest(String domain, String brandId, IMonitoringCallback callback){
        mCallback = callback;
        mBrandId = brandId;
        mDomain = domain;
    }

    @Override
    public void execute() {
        final String csdsRequestUrl = String.format(CSDS_URL, mDomain, mBrandId);

        HttpGetRequest httpGetRequest = new HttpGetRequest(csdsRequestUrl);
        httpGetRequest.setTimeout(CSDS_REQUEST_TIMEOUT);
        httpGetRequest.setCallback(new ICallback<String, Exception>() {
            @Override
            public void onSuccess(String csdsString) {
                // TextUtils.isEmpty treats null and an empty string alike, so both lead to the
                // empty-response error.
                if (!TextUtils.isEmpty(csdsString)) {
                    try {
                        // getJSONArray throws when "baseURIs" is missing, which is reported as a
                        // CSDS error below.
                        JSONArray baseUrisArr = new JSONObject(csdsString).getJSONArray("baseURIs");
                        // The early return keeps onSuccess from running with an empty map.
                        if (baseUrisArr.length() == 0) {
                            // Brand id not found
                            mCallback.onError(MonitoringErrorType.CSDS_ERROR, new Exception("CSDS response: Brand not found. url = " + csdsRequestUrl));
                            return;
                        }

                        final HashMap<String, String> servicesMap = parseCSDSResponse(baseUrisArr);
                        mCallback.onSuccess(servicesMap);
                    } catch (JSONException e) {
                        // A parse failure is reported as a CSDS error.
                        mCallback.onError(MonitoringErrorType.CSDS_ERROR, e);
                    }
                } else {
                    mCallback.onError(MonitoringErrorType.CSDS_ERROR, new Exception("CSDS response: csdsString is empty"));
                }
            }

            @Override
            public void onError(Exception exception) {
                // The transport exception itself is not passed on; only its message is copied into
                // a new exception, together with the URL.
                mCallback.onError(MonitoringErrorType.CSDS_ERROR, new Exception("CSDS failed! url = " + csdsRequestUrl + ". error: " + exception.getMessage()));
            }
        });

        HttpHandler.execute(httpGetRequest);
    }

    /**
     * Builds the map from service name to base URI. optString returns an empty string for a
     * missing field, so an entry without a service name is stored under the empty key. When two
     * entries share a name, the later one overwrites the earlier.
     */
    private HashMap<String, String> parseCSDSResponse(JSONArray baseUrisArr) throws JSONException {

        HashMap<String, String> serviceBaseUriMap = new HashMap<>(baseUrisArr.length());

        for (int i = 0; i < baseUrisArr.length(); i++) {
            // getJSONObject throws JSONException for an item that is not an object, which the
            // caller reports as a CSDS error.
            JSONObject baseData = baseUrisArr.getJSONObject(i);
            final String serviceName = baseData.optString("service");
            final String serviceBaseUri = baseData.optString("baseURI");

            LPMobileLog.d(TAG, "serviceName: " + serviceName + " :" + " " + serviceBaseUri);

            serviceBaseUriMap.put(serviceName, serviceBaseUri);
        }

        return serviceBaseUriMap;
    }
}
