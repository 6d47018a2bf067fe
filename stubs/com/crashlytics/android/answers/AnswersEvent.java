// Stand-in for the base of the Answers events (the Fabric SDK is not served): a name and the
// attributes put on the event, in order.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AnswersEvent {
    private final String mName;
    final Map<String, Object> mAttributes = new LinkedHashMap<>();

    AnswersEvent(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public Map<String, Object> getAttributes() {
        return mAttributes;
    }

    @Override
    public String toString() {
        return mName + mAttributes;
    }
}
