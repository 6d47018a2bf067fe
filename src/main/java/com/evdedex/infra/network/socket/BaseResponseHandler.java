package com.evdedex.infra.network.socket;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one reply (or push) of the type it names and acts on it. A reply of another type goes to
 * the handler getResponseByExpectedType gives for that type, if any.
 */
public abstract class BaseResponseHandler<R, T> {

    /**
     * Throws on a reply of the wrong shape. parseAndHandle passes the exception on to the socket
     * layer, which logs it.
     */
    protected abstract R parse(JSONObject response) throws JSONException;

    /**
     * @return true when the reply was dealt with
     */
    protected abstract boolean handle(R data);

    public abstract String getAPIResponseType();

    /**
     * The socket closed before the reply came.
     */
    protected void giveUp() {
    }

    /**
     * A handler for another reply type this request accepts; none by default.
     */
    protected BaseResponseHandler getSupportedResponseHandler(String apiResponseType) {
        return null;
    }

    /**
     * The handler for a reply of the given type: this one for its own type, else a supported one.
     */
    public BaseResponseHandler getResponseByExpectedType(String expectedResponseType) {
        // Null-safe comparison. Two nulls count as equal.
        if (TextUtils.equals(expectedResponseType, getAPIResponseType())) {
            return this;
        }
        return getSupportedResponseHandler(expectedResponseType);
    }

    /**
     * Package-private: only the socket layer feeds replies in. The boolean from handle goes back
     * to the caller.
     */
    boolean parseAndHandle(JSONObject response) throws JSONException {
        return handle(parse(response));
    }

    /**
     * Called by the socket layer when the request could not be sent or its socket ended before a
     * reply came.
     */
    void notifyGiveUp() {
        giveUp();
    }
}
