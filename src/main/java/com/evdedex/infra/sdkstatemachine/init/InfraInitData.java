/*
 * Holds the SDK version string together with an optional interceptors object and exposes each
 * through a getter.
 */
package com.evdedex.infra.sdkstatemachine.init;

import android.support.annotation.Nullable;

import com.evdedex.infra.Interceptors;

public class InfraInitData {
    String mSdkVersion;
    Interceptors mInterceptors = null;

    /**
     * The interceptors argument may be null, and getInterceptors then returns null.
     */
    public InfraInitData(String sdkVersion, @Nullable Interceptors interceptors) {
        mSdkVersion = sdkVersion;
        mInterceptors = interceptors;
    }

    public String getSdkVersion() {
        return mSdkVersion;
    }

    public Interceptors getInterceptors(){
        return mInterceptors;
    }

}
