package com.evdedex.api.response;

import com.evdedex.api.response.model.QueryParams;

import org.json.JSONObject;

/**
 * The body of a media-service URL reply: the file's relative path on the file host and the
 * query parameters that sign it.
 */
public class BaseGenerateURLResponse {

    private static final String JSON_KEY_RELATIVE_PATH = "relativePath";
    private static final String JSON_KEY_QUERY_PARAMS = "queryParams";

    public String relativePath;
    public QueryParams queryParams;

    public BaseGenerateURLResponse(JSONObject body) {
        // body must not be null. A missing path becomes "", and missing params give an empty
        // QueryParams.
        relativePath = body.optString(JSON_KEY_RELATIVE_PATH);
        queryParams = new QueryParams(body.optJSONObject(JSON_KEY_QUERY_PARAMS));
    }
}
