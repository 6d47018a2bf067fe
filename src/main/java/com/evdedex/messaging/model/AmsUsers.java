package com.evdedex.messaging.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The consumer's id per brand, as the service names it in the consumer's own events.
 */
public class AmsUsers {

    private final Map<String, String> mConsumerIds = new HashMap<>();

    public synchronized String getConsumerId(String brandId) {
        return mConsumerIds.get(brandId);
    }

    public synchronized void setConsumerId(String brandId, String consumerId) {
        mConsumerIds.put(brandId, consumerId);
    }

    public synchronized void clear() {
        mConsumerIds.clear();
    }
}
