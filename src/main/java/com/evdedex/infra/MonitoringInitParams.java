package com.evdedex.infra;

/**
 * Monitoring values the host hands in at SDK start.
 */
public class MonitoringInitParams {

    private final String mAppInstallId;

    /**
     * The install id is kept as given; null is not checked here.
     */
    public MonitoringInitParams(String appInstallId) {
        mAppInstallId = appInstallId;
    }

    public String getAppInstallId() {
        return mAppInstallId;
    }
}
