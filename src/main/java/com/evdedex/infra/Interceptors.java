package com.evdedex.infra;

import java.util.List;

import okhttp3.Interceptor;

/**
 * okhttp interceptors handed in at SDK start; every HTTP request of the SDK runs through them.
 */
public class Interceptors {

    private final List<Interceptor> mHttpInterceptors;

    public Interceptors(List<Interceptor> httpInterceptors) {
        // The list is kept as given, not copied, so later changes to it show in
        // getHttpInterceptors.
        mHttpInterceptors = httpInterceptors;
    }

    public List<Interceptor> getHttpInterceptors() {
        return mHttpInterceptors;
    }
}
