package com.evdedex.infra.network.socket;

/**
 * Gives the handler for a message the server pushes without a request (null for an unknown type).
 */
public abstract class GeneralResponseHandler {

    /**
     * May make a new handler on each call. Null means the push is only logged.
     */
    protected abstract BaseResponseHandler createInstance(String generalResponseType);

    BaseResponseHandler getHandler(String generalResponseType) {
        return createInstance(generalResponseType);
    }
}
