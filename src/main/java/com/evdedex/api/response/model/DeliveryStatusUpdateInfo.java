/*
 * Holds the metadata array to send with an accept-status event and returns it as given.
 */
package com.evdedex.api.response.model;

import org.json.JSONArray;

/**
 * Metadata sent with an accept-status event.
 */
public class DeliveryStatusUpdateInfo {

    private final JSONArray mMetadata;

    public DeliveryStatusUpdateInfo(JSONArray metadata) {
        mMetadata = metadata;
    }

    public JSONArray getMetadata() {
        return mMetadata;
    }
}
