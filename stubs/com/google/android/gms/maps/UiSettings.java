// Stand-in for Google Maps' UiSettings (not served): keeps whether the map toolbar is on.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean mMapToolbarEnabled = true;

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbarEnabled = enabled;
    }
}
