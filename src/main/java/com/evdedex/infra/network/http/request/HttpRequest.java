package com.evdedex.infra.network.http.request;

import com.evdedex.infra.ICallback;

import okhttp3.Request;

/**
 * An HTTP request of the SDK: URL, timeout and the callback told of the reply body or failure.
 */
public abstract class HttpRequest {

    /**
     * In milliseconds, so 30000 is 30 seconds unless setTimeout changes it.
     */
    private static final int DEFAULT_TIMEOUT = 30000;

    /**
     * Subclasses build their okhttp request from it.
     */
    protected final String mUrl;
    private int mTimeout = DEFAULT_TIMEOUT;
    /**
     * Null until setCallback is called. The code that runs the request reads it through
     * getCallback.
     */
    private ICallback<String, Exception> mCallback;

    public HttpRequest(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * @param timeout in milliseconds
     */
    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    public int getTimeout() {
        return mTimeout;
    }

    public void setCallback(ICallback<String, Exception> callback) {
        mCallback = callback;
    }

    public ICallback<String, Exception> getCallback() {
        return mCallback;
    }

    /**
     * The okhttp request this stands for.
     */
    public abstract Request buildRequest();
}
