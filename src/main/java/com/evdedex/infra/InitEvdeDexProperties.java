/*
 * Holds the values passed into SDK start. Brand, app, monitoring values and callback are fixed at
 * construction. The interceptors can only be set afterwards and stay null unless setInterceptors
 * is called.
 */
package com.evdedex.infra;

import com.evdedex.infra.callbacks.InitEvdeDexCallBack;

/**
 * What the host hands to EvdeDex.initialize: brand, app, optional monitoring values, optional
 * interceptors and the callback told of the outcome.
 */
public class InitEvdeDexProperties {

    private String mBrandId;
    private String mAppId;
    private MonitoringInitParams mMonitoringInitParams;
    private Interceptors mInterceptors;
    private InitEvdeDexCallBack mInitCallBack;

    /**
     * Without monitoring values; getMonitoringInitParams then returns null.
     */
    public InitEvdeDexProperties(String brandId, String appId, InitEvdeDexCallBack initCallBack) {
        this(brandId, appId, null, initCallBack);
    }

    public InitEvdeDexProperties(String brandId, String appId, MonitoringInitParams monitoringInitParams, InitEvdeDexCallBack initCallBack) {
        mBrandId = brandId;
        mAppId = appId;
        mMonitoringInitParams = monitoringInitParams;
        mInitCallBack = initCallBack;
    }

    public String getBrandId() {
        return mBrandId;
    }

    public String getAppId() {
        return mAppId;
    }

    public MonitoringInitParams getMonitoringInitParams() {
        return mMonitoringInitParams;
    }

    public InitEvdeDexCallBack getInitCallBack() {
        return mInitCallBack;
    }

    public Interceptors getInterceptors() {
        return mInterceptors;
    }

    public void setInterceptors(Interceptors interceptors) {
        mInterceptors = interceptors;
    }
}
