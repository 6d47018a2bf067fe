/*
 * Adds an SDK version to the init properties, built either from separate values or from an
 * existing properties object.
 */
package com.evdedex.infra.sdkstatemachine.init;

import com.evdedex.infra.InitEvdeDexProperties;
import com.evdedex.infra.callbacks.InitEvdeDexCallBack;

public class InitData extends InitEvdeDexProperties {

    String mSdkVersion;

    public InitData(String brandId, String appId, String sdkVersion, InitEvdeDexCallBack callBack) {
        super(brandId, appId, callBack);
        this.mSdkVersion = sdkVersion;
    }

    /**
     * Reads brand, app and callback through the getters of properties, so properties must not be
     * null.
     */
    public InitData(InitEvdeDexProperties properties, String sdkVersion) {
        this(properties.getBrandId(), properties.getAppId(), sdkVersion, properties.getInitCallBack());
    }

    public String getSdkVersion() {
        return mSdkVersion;
    }
}
