/*
 * Fetches the cross-sell map of package-jurisdiction keys to URLs from the network and saves it in
 * preferences. The request URL comes from the stored current domain and the current jurisdiction,
 * formatted into the build's XSELL_URL template together with ASSETS_PATH. Results reach storage
 * only through the success callback, and load() returns nothing to its caller.
 */
package domain.xsell;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;
import com.valtero.BuildConfig;

import domain.jurisdiction.JurisdictionIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import util.PreferenceUtils;
import util.Utils;
import util.network.ApiCallback;
import util.network.NetworkUtils;

public class XSellRemoteDatasource {
    private PreferenceUtils mPreferenceUtils;
    private NetworkUtils mNetworkUtils;

    public XSellRemoteDatasource(@NonNull PreferenceUtils preferenceUtils, @NonNull NetworkUtils networkUtils) {
        mPreferenceUtils = Utils.checkNotNull(preferenceUtils);
        mNetworkUtils = Utils.checkNotNull(networkUtils);
    }

    public void load() {
        // Each load() call gets a fresh list, captured by the callback, so every stored list holds
        // just that response's entries.
        final List<XsellData> jurisdictionDownloadUrls = new ArrayList<>();
        String domain = JurisdictionIdentifier.domainFor(mPreferenceUtils.getCurrentDomain(), JurisdictionIdentifier.jurisdiction());
        String url = String.format(BuildConfig.XSELL_URL, domain , BuildConfig.ASSETS_PATH);

        mNetworkUtils.getData(url, LinkedTreeMap.class, new ApiCallback<LinkedTreeMap>() {
            @Override
            public void onSuccess(LinkedTreeMap result) {
                Log.d("-->", "onSuccess: " + Objects.toString(result));
                Set<Map.Entry> keyValues = result.entrySet();
                // Each key must map to a string value, because any other value type fails the
                // cast.
                for (Map.Entry jurisdiction : keyValues) {
                    XsellData jurisdictionData = new XsellData((String) jurisdiction.getKey(), (String) jurisdiction.getValue());
                    jurisdictionDownloadUrls.add(jurisdictionData);
                }

                mPreferenceUtils.storeXsellJurisdictions(jurisdictionDownloadUrls);
            }

            @Override
            public void onFail(Exception e) {
                // On failure this call stores nothing and only logs the exception.
                util.Log.d(e);
            }
        });
    }
}
