// Stand-in for Google Tag Manager's Container (Tag Manager is not served): the values of a
// container read from a JSON resource {"version": "...", "values": {key: value}}.
package com.google.android.gms.tagmanager;

import java.util.Collections;
import java.util.Map;

public class Container {
    private final String mContainerId;
    private final String mVersion;
    private final Map<String, String> mValues;

    Container(String containerId, String version, Map<String, String> values) {
        mContainerId = containerId;
        mVersion = version;
        mValues = Collections.unmodifiableMap(values);
    }

    public String getContainerId() {
        return mContainerId;
    }

    String getVersion() {
        return mVersion;
    }

    /** The value under key, or "" as Tag Manager gives for a missing key. */
    public String getString(String key) {
        String value = mValues.get(key);
        return value == null ? "" : value;
    }
}
