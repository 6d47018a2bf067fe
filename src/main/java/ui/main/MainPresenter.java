/*
 * Drives the main screen. start() hands the same view to the geofencing presenter, runs a one-time
 * first-launch flow, then loads cross-sell data. Location requests are passed straight to
 * GeofencingPresenter. A server switch refreshes the environment, cookies and cross-sell data in
 * that order. Connectivity changes only affect the view while the loaded URL belongs to the
 * current server. start() calls getView(), so the view must be attached before it runs.
 */
package ui.main;

import android.content.Context;
import android.support.annotation.NonNull;

import domain.xsell.XSellRemoteDatasource;

import mvp.BasePresenter;

import receivers.NetworkChangeReceiver;

import ui.GameWrapperApplication;
import ui.main.presenters.GeofencingPresenter;

import util.ConfigurationParser;
import util.CookiesUtils;
import util.PreferenceUtils;
import util.Utils;
import util.network.GPSTracker;

public class MainPresenter extends BasePresenter<MainContract.View> implements MainContract.Presenter, MainContract.GeofencingPresenter {

    private GeofencingPresenter geofencingPresenter;
    private final XSellRemoteDatasource mXSellRemoteDatasource;
    private final CookiesUtils mCookiesUtils;
    private PreferenceUtils preferenceUtils;

    public MainPresenter(PreferenceUtils preferenceUtils, GeofencingPresenter geofencingPresenter, CookiesUtils cookiesUtils,
                         XSellRemoteDatasource xSellRemoteDatasource) {
        // Only the geofencing presenter goes through Utils.checkNotNull; the other three
        // dependencies are stored exactly as passed.
        this.geofencingPresenter =  Utils.checkNotNull(geofencingPresenter);
        this.preferenceUtils = preferenceUtils;
        this.mCookiesUtils = cookiesUtils;
        this.mXSellRemoteDatasource = xSellRemoteDatasource;
    }


    @Override
    public void start() {
        final MainContract.View view = getView();
        // Sharing this view lets geofencing results such as blockAppUsage reach the same screen
        // that this presenter drives.
        geofencingPresenter.setView(view);
        checkFirstLaunch();
        mXSellRemoteDatasource.load();
    }


    @Override
    public void checkInternetConnection() {
        // Nothing happens when offline; the web view is only added once connectivity reports true.
        if (NetworkChangeReceiver.isConnected()) {
            getView().addWebview();
        }
    }

    @Override
    public void updateServerUrl() {
        ConfigurationParser.Companion.updateEnvironment();
        // cookies have to be set again for the new environment
        final Context context = GameWrapperApplication.getApplicationComponent().provideContext();
        mCookiesUtils.setInitialCookies(context);
        // Repeats the load from start() after cookies are reset, so cross-sell data comes from the
        // newly selected environment.
        mXSellRemoteDatasource.load();
    }

    @Override
    public void startLocation(GPSTracker gpsTracker) {
        geofencingPresenter.startLocation(gpsTracker);
    }

    @Override
    public void checkLocationPermission(GPSTracker gpsTracker) {
        geofencingPresenter.checkLocationPermission(gpsTracker);
    }


    @Override
    public void onNetworkConnectionChanged(boolean isConnected, @NonNull final String url, boolean autoLogin) {
        // Changes are ignored unless the page URL contains the current server value, so other
        // pages never get the snackbar or a reload.
        if (isLobbyOpened(url)) {
            if (isConnected) {
                hideInternetLayout(autoLogin);
            } else {
                getView().addSnackBarView();
            }
        }
    }

    private void hideInternetLayout(final boolean autoLogin) {
        // The web view reloads only when autoLogin is true, but the snackbar is detached in both
        // cases.
        if (autoLogin) {
            getView().reloadWebView();
        }
        getView().detachSnackBar();
    }

    private boolean isLobbyOpened(@NonNull final String url) {
        // This is a substring test rather than equality, so any URL that embeds the server value
        // counts as the lobby.
        return url.contains(preferenceUtils.getCurrentServer());
    }

    private void checkFirstLaunch() {
        if (preferenceUtils.isFirstLaunch()) {
            getView().firstLaunchFlow();
            // The flag is cleared right after the flow is triggered, so later calls to start()
            // skip it.
            preferenceUtils.storeFirstLaunch(false);
        }
    }

}
