package com.evdedex.messaging;

/**
 * What the messaging controller starts with: the brand and the host app's id.
 */
public class MessagingInitData {

    private final String mBrandId;
    private final String mAppId;

    /**
     * Both ids are stored as given; null or empty values are not checked here.
     */
    public MessagingInitData(String brandId, String appId) {
        mBrandId = brandId;
        mAppId = appId;
    }

    public String getBrandId() {
        return mBrandId;
    }

    public String getAppId() {
        return mAppId;
    }
}
