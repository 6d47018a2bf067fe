package com.evdedex.api.response.model;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The query parameters the media service signs a file's URL with, in the order it gave them.
 */
public class QueryParams {

    /**
     * LinkedHashMap keeps the order in which keys() returned the keys.
     */
    public final Map<String, String> mParams = new LinkedHashMap<>();

    public QueryParams(JSONObject json) {
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns non-string values into their text.
                mParams.put(key, json.optString(key));
            }
        }
    }
}
