/*
 * Holds the settings for a socket connection: URL, timeout, certificate pinning keys and extra
 * headers. The shorter constructors chain to the full one, defaulting the timeout to 0 and the
 * keys to null. Every constructor creates an empty header map, so addHeader works whichever
 * constructor is used.
 */
package com.evdedex.infra.model;

import java.util.HashMap;
import java.util.List;

public class SocketConnectionParams {
    private static final String TAG = "SocketConnectionParams";

    private String mUrl;
    private int mTimeout;
    private List<String> mCertificates;

    private HashMap<String, String> headers;

    public SocketConnectionParams(String url) {
        this(url, 0);
    }

    public SocketConnectionParams(String url, int timeout) {
        this(url, timeout, null);
    }

    public SocketConnectionParams(String url, int timeout, List<String> certificatePinningKeys) {
        headers = new HashMap<>();

        mUrl = url;
        mTimeout = timeout;
        mCertificates = certificatePinningKeys;
    }

    public String getUrl() {
        return mUrl;
    }

    public int getTimeout() {
        return mTimeout;
    }

    public List<String> getCertificatePinningKeys() {
        return mCertificates;
    }

    /**
     * Returns the stored map itself, so changes made by the caller also affect these params.
     */
    public HashMap<String, String> getHeaders() {
        return headers;
    }

    /**
     * Putting a key again replaces its earlier value.
     */
    public void addHeader(String key, String value) {
        headers.put(key, value);
    }
}
