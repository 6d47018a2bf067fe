package com.evdedex.api.response;

import org.json.JSONObject;

/**
 * The body of a media-service URL reply: the file's relative path on the file host.
 */
public class BaseGenerateURLResponse {

    private static final String JSON_KEY_RELATIVE_PATH = "relativePath";

    public String relativePath;

    public BaseGenerateURLResponse(JSONObject body) {
        relativePath = body.optString(JSON_KEY_RELATIVE_PATH);
    }
}
