/*
 * Keeps one location fix for an activity. getLocation seeds the fix from the last known fix of the
 * GPS provider, then of the network provider. It also registers this listener with each enabled
 * provider, so onLocationChanged replaces the fix with newer ones until stopUsingGPS unregisters
 * it. getCountryCode turns the held fix into a country code through the platform geocoder.
 * showSettingsAlert sends the user to the location settings when no provider is on. The fix is the
 * only state the calls share, so getCountryCode answers null until getLocation or an update has
 * set it.
 */
package util.network;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.valtero.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import util.Log;

/**
 * One location fix from the GPS or network provider, and the country it lies in.
 */
public class GPSTracker implements LocationListener {

    private final Activity mActivity;
    private final LocationManager mLocationManager;
    private final Geocoder mGeocoder;
    private Location mLocation;

    public GPSTracker(Activity activity) {
        mActivity = activity;
        mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        mGeocoder = new Geocoder(activity, Locale.getDefault());
    }

    /**
     * True when either provider is switched on; this says nothing about the location permission,
     * which getLocation checks on its own.
     */
    public boolean canGetLocation() {
        return mLocationManager != null
                && (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * The last known fix of the GPS, else of the network provider; asks both for updates so a
     * newer fix replaces it until {@link #stopUsingGPS()}.
     */
    public Location getLocation() {
        // Without fine-location permission nothing is registered, and whatever fix is held,
        // possibly null, comes back unchanged.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return mLocation;
        }
        // GPS is tried before network: once the GPS last known fix fills the field, the network
        // one is not read, though both enabled providers are still registered.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (mLocationManager.isProviderEnabled(provider)) {
                // Updates come at most every 60000 ms and only after a move of at least 10 metres,
                // as the platform's minTime and minDistance arguments.
                mLocationManager.requestLocationUpdates(provider, 60000, 10, this);
                // A fix from an earlier call or update is kept rather than overwritten by an older
                // last known one.
                if (mLocation == null) {
                    mLocation = mLocationManager.getLastKnownLocation(provider);
                }
            }
        }
        return mLocation;
    }

    /**
     * @return the ISO two-letter code of the fix's country, or null when it is not known
     */
    public String getCountryCode() {
        if (mLocation == null) {
            return null;
        }
        try {
            // Asks for a single address; the geocoder call is synchronous and runs on the caller's
            // thread.
            List<Address> addresses = mGeocoder.getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0).getCountryCode();
            }
        } catch (IOException | IllegalArgumentException e) {
            // An IOException from the geocoder, or an IllegalArgumentException for coordinates out
            // of range, is logged and ends in null.
            Log.d(e);
        }
        return null;
    }

    public void stopUsingGPS() {
        // Unregisters from both providers at once; the held fix stays, so later getCountryCode
        // calls still use it.
        mLocationManager.removeUpdates(this);
    }

    /**
     * Asks the user to turn location on in the settings.
     */
    public void showSettingsAlert() {
        // The positive button opens the system location settings screen; nothing here rechecks the
        // providers once the user comes back.
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.title_location_undetermined)
                .setMessage(R.string.text_location_undetermined)
                .setPositiveButton(R.string.ok, (dialog, which) ->
                        mActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel())
                .show();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Called for each update from either provider; the latest one wins whatever its provider
        // or accuracy.
        mLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
