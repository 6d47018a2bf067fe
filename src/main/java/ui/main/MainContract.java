/*
 * Declares the contract for the main screen. The View exposes web view, splash, snackbar, blocking
 * and first-launch actions that presenters call; the Presenter handles connectivity, the server
 * URL and the location permission. MainActivity implements View.
 */
package ui.main;

import mvp.MvpPresenter;
import mvp.MvpView;

import util.network.GPSTracker;

public interface MainContract {


    interface View extends MvpView{
        void refreshUrl();
        boolean isFromMarket();
        void reloadWebView();
        void addWebview();
        void addSplash();
        void addSnackBarView();
        void detachSnackBar();
        void blockAppUsage();
        void firstLaunchFlow();
        void setWebViewClient();
    }

    interface Presenter extends MvpPresenter<MainContract.View> {
        void onNetworkConnectionChanged(boolean isConnected, String webUrl, boolean reloadWebView);
        void updateServerUrl();
        void checkInternetConnection();
        void checkLocationPermission(GPSTracker gpsTracker);
    }

        /**
         * This nested interface differs from ui.main.presenters.GeofencingPresenter, which
         * MainActivity imports and creates.
         */
        interface GeofencingPresenter extends MvpPresenter<MainContract.View> {
        void startLocation(GPSTracker gpsTracker);
        void checkLocationPermission(GPSTracker gpsTracker);

    }
}
