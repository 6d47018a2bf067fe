/*
 * Turns the device location into jurisdiction decisions. The flow runs checkLocationPermission,
 * then startLocation, then either validateCountryCode or locationUndetermined. A new country code
 * is pushed to JurisdictionIdentifier and triggers a configuration fetch with the public callback.
 * An invalid country in a market build, or an unknown location with no jurisdiction, blocks the
 * app through the view. The view must be set before a reading arrives, because both outcome paths
 * call getView().
 */
package ui.main.presenters;

import analytics.gagtm.GoogleTracker;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.valtero.R;

import domain.jurisdiction.GeolocationCallback;
import domain.jurisdiction.JurisdictionIdentifier;

import mvp.BasePresenter;

import ui.GameWrapperApplication;
import ui.main.MainContract;

import util.ConfigurationService;
import util.PreferenceUtils;
import util.Utils;
import util.network.GPSTracker;

public class GeofencingPresenter extends BasePresenter<MainContract.View> implements MainContract.GeofencingPresenter {

    /**
     * Request code passed to requestPermissions; whatever handles the activity's permission result
     * has to compare against this same value.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    private final Utils utils;
    /**
     * True until the first validateCountryCode call finishes, so the launch analytics event is
     * sent once per presenter instance.
     */
    private boolean mIsFirstValidation;
    /**
     * Set when the app gets blocked and never cleared by this class.
     */
    private boolean mIsAppUsageBlocked;
    private final Context context;
    private final Activity activity;
    private final PreferenceUtils mPreferenceUtils;
    /**
     * Last accepted country code, returned by getCountryCode and compared in validateCountryCode
     * to decide whether configuration must be refetched.
     */
    private String mCountryCode = "";
    /**
     * Not assigned here; whatever the caller sets is passed to each configuration fetch triggered
     * by a country change.
     */
    public GeolocationCallback callback;

    public GeofencingPresenter(Utils utils, Activity activity) {
        this.utils = utils;
        // The preferences and context come from the application component, not from the
        // constructor arguments.
        mPreferenceUtils = GameWrapperApplication.getApplicationComponent().providePreferenceUtils();
        context = GameWrapperApplication.getApplicationComponent().provideContext();
        this.activity = activity;
        mIsFirstValidation = true;
    }


    @Override
    public void checkLocationPermission(GPSTracker gpsTracker) {
        // Only the already-granted branch starts location; both request paths stop after asking,
        // and nothing here resumes afterwards.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            // Android returns true here when the user has denied before, so an explanation dialog
            // is shown first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // The dialog is not cancelable, so its OK button is the only way out, and pressing
                // it issues the permission request.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.title_location_permission)
                        .setMessage(R.string.text_location_permission)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, (dialogInterface, i) ->
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSIONS_REQUEST_LOCATION))
                        .show();
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
        } else {
            startLocation(gpsTracker);
        }
    }


    @Override
    public void startLocation(GPSTracker gpsTracker) {
        // If the tracker cannot provide a location at all, the user is sent to the settings alert
        // and no reading is taken.
        if (gpsTracker.canGetLocation()) {
            // A null location is handled the same way as a null country code: both go to
            // locationUndetermined.
            if (gpsTracker.getLocation() != null) {
                validateCountryCode(gpsTracker.getCountryCode(), gpsTracker);
            } else {
                locationUndetermined(gpsTracker);
            }
            // GPS is stopped after one reading in either branch, so each call takes a single
            // sample.
            gpsTracker.stopUsingGPS();
        } else {
            // show a message that gps should be used
            gpsTracker.showSettingsAlert();
        }
    }

    public void validateCountryCode(String countryCode, GPSTracker gpsTracker) {
        if (countryCode == null) {
            locationUndetermined(gpsTracker);
            return;
        }

        // The comparison ignores case, so a stored "US" and a new "us" count as the same country
        // and trigger no refetch.
        if (!countryCode.equalsIgnoreCase(mCountryCode)) {
            mCountryCode = countryCode;
            JurisdictionIdentifier.getInstance().setGeofencingCountryCode(mCountryCode);
            // Runs only on a change of country, after JurisdictionIdentifier has been given the
            // new code.
            ConfigurationService.Companion.fetchDataOnContext(true, callback);
        }

        // Blocking needs both an invalid country and a market build; the method does not return
        // here, so the analytics step below still runs.
        if (!utils.isValidCountry(countryCode) && Utils.isMarketVersion(context)) {
            mIsAppUsageBlocked = true;
            getView().blockAppUsage();
        }

        // On the first validation, the event is tracked with true only if the first-permission
        // flag is still set; that flag is then cleared, so later launches report false.
        if (mIsFirstValidation) {
            if (mPreferenceUtils.isFirstLocationPermissionDisplay()) {
                GoogleTracker.trackAppLaunchEvent(true, context);
                mPreferenceUtils.storeFirstLocationPermissionDisplay(false);
            } else {
                GoogleTracker.trackAppLaunchEvent(false, context);
            }
        }
        // Cleared even when the country was invalid, so a later validation never re-sends the
        // launch event.
        mIsFirstValidation = false;
    }

    private void locationUndetermined(GPSTracker gpsTracker) {
        // Market builds block only if no jurisdiction is known, and otherwise carry on silently.
        // Other builds show a dialog whose OK retries startLocation, which can show the dialog
        // again until a location is read.
        if (getView().isFromMarket()) {
            final String jurisdiction = JurisdictionIdentifier.jurisdiction();
            if (jurisdiction == null || jurisdiction.isEmpty()) {
                mIsAppUsageBlocked = true;
                getView().blockAppUsage();
            }
        } else {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.title_location_undetermined)
                    .setMessage(R.string.text_location_undetermined)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            startLocation(gpsTracker);
                        }
                    }).show();
        }
    }

    public boolean isAppUsageBlocked() {
        return mIsAppUsageBlocked;
    }

    public String getCountryCode() {
        return mCountryCode;
    }
}
