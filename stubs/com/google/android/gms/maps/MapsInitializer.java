// Stand-in for Google Maps' MapsInitializer (not served): the placeholder map needs no setup.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static int initialize(Context context) {
        return 0;
    }
}
