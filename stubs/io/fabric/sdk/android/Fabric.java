// Stand-in for Fabric (the Fabric SDK is not served): with(context, kits) starts nothing; the
// kits it is given are the project's own stand-ins.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric sInstance;

    public static synchronized Fabric with(Context context, Kit... kits) {
        // The context and kits are ignored, unlike Fabric, which starts each kit it is given.
        if (sInstance == null) {
            sInstance = new Fabric();
        }
        return sInstance;
    }
}
