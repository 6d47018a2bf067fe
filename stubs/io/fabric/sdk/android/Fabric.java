// Stand-in for Fabric (the Fabric SDK is not served): with(context, kits) keeps the kits it was
// given, so a run can see that the app started them.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {
    private static Fabric sInstance;
    private final List<Kit> mKits;

    private Fabric(List<Kit> kits) {
        mKits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            sInstance = new Fabric(new ArrayList<>(Arrays.asList(kits)));
        }
        return sInstance;
    }

    public static synchronized boolean isInitialized() {
        return sInstance != null;
    }

    public List<Kit> getKits() {
        return Collections.unmodifiableList(mKits);
    }
}
