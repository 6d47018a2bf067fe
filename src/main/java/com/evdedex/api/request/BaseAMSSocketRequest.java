package com.evdedex.api.request;

import com.evdedex.infra.network.socket.BaseResponseHandler;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One request over the chat socket: the socket it goes to, its id (unique in the process), its
 * JSON text and the handler of its reply.
 */
public abstract class BaseAMSSocketRequest<R, T extends BaseAMSSocketRequest<R, T>> {

    /**
     * Starts from the clock modulo 100000, so ids differ between runs; e.g. a start at a time
     * ending in 54321 gives a first id of 54322.
     */
    private static final AtomicLong sNextRequestId = new AtomicLong(System.currentTimeMillis() % 100000);

    private final String mSocketUrl;
    /**
     * Taken at construction, so ids rise in the order requests were created, not the order they
     * were sent.
     */
    private final long mRequestId = sNextRequestId.incrementAndGet();

    public BaseAMSSocketRequest(String socketUrl) {
        mSocketUrl = socketUrl;
    }

    public String getSocketUrl() {
        return mSocketUrl;
    }

    public long getRequestId() {
        return mRequestId;
    }

    protected abstract String getData();

    protected abstract String getRequestName();

    protected abstract BaseResponseHandler<R, T> getResponseHandler();

    /**
     * For the socket layer: the text to send and the handler waiting for the reply.
     */
    public String getRequestData() {
        return getData();
    }

    public BaseResponseHandler<R, T> createResponseHandler() {
        return getResponseHandler();
    }

    public String getName() {
        return getRequestName();
    }
}
