/*
 * Chooses the CSDS host for a brand from string resources. It falls back to a fixed default host
 * when the context is null, the brand id is empty, or the chosen resource string is empty.
 */
package com.evdedex.monitoring.utils;

import android.content.Context;
import android.text.TextUtils;

import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.lp_monitoring_sdk.R;

public class DomainBuilder {
    public static final String TAG = "DomainBuilder";
    private static String defaultDomain = "adminlogin.evdedex.net";

    public static String getCsdsDomain(Context appContext, String brandId) {
        if (appContext != null && !TextUtils.isEmpty(brandId)) {
            String domain;
            // Brand ids beginning with "qa" or "le" use the QA resource. For example, "qa123"
            // reads csds_qa_url, while "123" reads csds_url.
            if (brandId.startsWith("qa") || brandId.startsWith("le")) {
                domain = appContext.getResources().getString(R.string.csds_qa_url);
            } else {
                domain = appContext.getResources().getString(R.string.csds_url);
            }

            if(TextUtils.isEmpty(domain)){
                LPMobileLog.w(TAG, "getCsdsDomain: could not get domain from resources. Using default domain");
                return defaultDomain;
            }

            return domain;
        }
        LPMobileLog.w(TAG, "getCsdsDomain: context or brandId is empty. Using default domain");
        return defaultDomain;
    }
}
