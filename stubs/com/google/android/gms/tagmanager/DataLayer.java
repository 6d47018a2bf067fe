// Stand-in for Google Tag Manager's DataLayer (Tag Manager is not served): keeps every map pushed
// to it, in order, so a run or a test can read them.
package com.google.android.gms.tagmanager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataLayer {
    public static final String EVENT_KEY = "event";

    private final List<Map<String, Object>> mPushed = new ArrayList<>();

    DataLayer() {
    }

    /** Pairs of key and value in a row: mapOf("k1", v1, "k2", v2). */
    public static Map<String, Object> mapOf(Object... keysAndValues) {
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("mapOf needs key and value pairs");
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return map;
    }

    /** Pushes the update with the event name under "event". */
    public void pushEvent(String eventName, Map<String, Object> update) {
        Map<String, Object> map = new LinkedHashMap<>(update);
        map.put(EVENT_KEY, eventName);
        push(map);
    }

    public synchronized void push(Map<String, Object> update) {
        // Kept as a list; the real DataLayer merges each push into one data model.
        mPushed.add(new LinkedHashMap<>(update));
    }

    /** Every map pushed so far, oldest first. */
    public synchronized List<Map<String, Object>> getPushed() {
        return new ArrayList<>(mPushed);
    }
}
