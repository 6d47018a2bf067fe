// Stand-in for Google Maps' GoogleMap (not served): no tiles; keeps its type, marker, camera and
// click listener, and names them in toString() for the placeholder MapView to show.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final MapView mView;
    private final UiSettings mUiSettings = new UiSettings();
    private int mMapType;
    private Marker mMarker;
    private CameraUpdate mCamera;
    private OnMapClickListener mClickListener;

    GoogleMap(MapView view) {
        mView = view;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * Only the latest marker is kept here; the real GoogleMap keeps every added marker on the map.
     */
    public Marker addMarker(MarkerOptions options) {
        mMarker = new Marker(options.getPosition());
        mView.invalidate();
        return mMarker;
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update;
        mView.invalidate();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mClickListener = listener;
    }

    public void setContentDescription(String description) {
        mView.setContentDescription(description);
    }

    void click() {
        if (mClickListener != null && mCamera != null) {
            mClickListener.onMapClick(mCamera.mTarget);
        }
    }

    @Override
    public String toString() {
        return "type " + mMapType + ", marker " + mMarker + ", camera "
                + (mCamera == null ? "none" : mCamera.mTarget + " zoom " + mCamera.mZoom);
    }
}
