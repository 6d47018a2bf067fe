package com.evdedex.api.response;

import org.json.JSONObject;

/**
 * A reply or push read off the socket: its code (0 when it has none) and its parsed body.
 */
public abstract class AbstractResponse<T> {

    protected static final String JSON_KEY_BODY = "body";
    private static final String JSON_KEY_CODE = "code";

    public int code;

    public AbstractResponse(JSONObject json) {
        if (json != null) {
            // optInt gives 0 when the code is missing or not numeric; a null json also leaves 0.
            code = json.optInt(JSON_KEY_CODE);
        }
    }

    public abstract T getBody();
}
