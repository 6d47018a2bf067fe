package com.evdedex.infra;

import android.content.Context;

import com.evdedex.infra.sdkstatemachine.init.InfraInitData;

/**
 * The infra's process-wide state set at SDK start: application context, host SDK version and
 * the okhttp interceptors handed in.
 */
public enum Infra {
    instance;

    private Context mApplicationContext;
    private String mHostVersion;
    private Interceptors mInterceptors;

    /**
     * Must run before any getter is used; until then each returns null. A second call replaces all
     * three values.
     */
    public void init(Context applicationContext, InfraInitData initData) {
        mApplicationContext = applicationContext;
        mHostVersion = initData.getSdkVersion();
        mInterceptors = initData.getInterceptors();
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }

    public String getHostVersion() {
        return mHostVersion;
    }

    public Interceptors getInterceptors() {
        return mInterceptors;
    }
}
