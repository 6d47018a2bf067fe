// Stand-in for Google Maps' Marker (not served): a position and a title.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng mPosition;
    private String mTitle;

    public Marker(LatLng position) {
        mPosition = position;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    public String toString() {
        return mTitle + " " + mPosition;
    }
}
