/*
 * Hosts the app's content in one web view and connects it to native services: cookies, push
 * notifications, connectivity, camera and file requests from pages, fingerprint or PIN setup, and
 * location-based blocking. onCreate gets its dependencies from the application component, builds
 * MainPresenter around a GeofencingPresenter, attaches the splash and installs the web view and
 * chrome clients. onResume keeps the session cookie in line with the stored login state, and
 * reloads the page when the stored token and the user's token differ. Broadcast receivers for auth
 * and data clearing are registered in onCreate and removed in onDestroy; the network and
 * notification receivers live from onStart to onStop. State shared between callbacks (the launch
 * intent, a pending web permission request and a pending file-chooser callback) is kept in fields
 * until the matching result arrives.
 */
package ui.main;

import analytics.fabric.FabricTracker;
import analytics.facebook.FacebookTracker;
import analytics.gagtm.GoogleTracker;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valtero.BuildConfig;
import com.valtero.R;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.evdedex.messaging.sdk.api.EvdeDex;
import com.evdedex.messaging.sdk.api.callbacks.LogoutEvdeDexCallback;

import data.objects.LoginStatus;
import data.objects.User;

import domain.jurisdiction.JurisdictionIdentifier;
import domain.jurisdiction.JurisdictionVerifier;
import domain.notifications.FcmNotification;
import domain.notifications.FcmService;
import domain.notifications.NotificationUI;
import domain.xsell.XSellRemoteDatasource;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;
import java.util.Date;

import lantevio.WebApi;

import mvp.BaseActivity;

import receivers.AuthReceiver;
import receivers.NetworkChangeReceiver;
import receivers.NotificationReceiver;

import ui.GameWrapperApplication;
import ui.auth.DefaultFingerprintAuth;
import ui.auth.SetupActivity;
import ui.auth.domain.LoginMethods;
import ui.auth.receivers.LoginReceiver;
import ui.block_app.BlockAppActivity;
import ui.live_person.EvdeDexHandler;
import ui.main.presenters.GeofencingPresenter;
import ui.main.presenters.UpdatesPresenter;
import ui.webview.CustomWebViewClient;
import ui.webview.GameWrapperWebView;

import util.ActivityUtils;
import util.AlertUtils;
import util.Configuration;
import util.ConfigurationParser;
import util.CookiesUtils;
import util.DataCleanerManager;
import util.FingerprintUtils;
import util.LocalizationHelper;
import util.Log;
import util.PreferenceUtils;
import util.UrlUtils;
import util.Utils;
import util.network.GPSTracker;
import util.network.NetworkUtils;

/**
 * Serves as the View for MainPresenter and as the listener handed to the network, notification and
 * auth receivers and to the navigation drawer.
 */
public class MainActivity extends BaseActivity<MainContract.View, MainContract.Presenter> implements MainContract.View, NetworkChangeReceiver.ConnectivityReceiverListener, NotificationReceiver.NotificationsCallback, AuthReceiver.AuthCallback, NavigationView.OnNavigationItemSelectedListener {

    private static final int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * Must differ from GeofencingPresenter.MY_PERMISSIONS_REQUEST_LOCATION, since both are case
     * labels in the same switch in onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA = 0;
    /**
     * Name of the session cookie. onResume writes it from the stored token or deletes it, and the
     * geofencing reset also deletes it.
     */
    private static final String HEADER_SESSION_COOKIE_NAME = "ssoid";

    private GameWrapperWebView webview;
    private WebApi mWebApi;
    public CustomWebViewClient mCustomWebViewClient;
    /**
     * reloadWebView is set false in onCreate and passed to the presenter on connectivity changes.
     * appIsRunning turns true at the first onPause, so the token-mismatch reload in onResume only
     * runs on resumes after a pause, never on the first one.
     */
    private boolean reloadWebView, appIsRunning;
    private BroadcastReceiver networkChangeReceiver;
    private NetworkUtils networkUtils;
    private CookiesUtils cookiesUtils;
    private View splash;
    /**
     * Web camera request kept here until the OS permission result arrives in
     * onRequestPermissionsResult.
     */
    private PermissionRequest permissionRequest;
    /**
     * Callback of the open file chooser. Each callback must get exactly one answer, so it is
     * cleared after answering.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private Snackbar snackBar;
    private DrawerLayout parentLayout;
    /**
     * Launch intent kept so the page-finished callback can act on a notification once a page has
     * loaded.
     */
    private Intent intent;
    private FacebookTracker facebookTracker;
    private GeofencingPresenter mGeofencingPresenter;
    private PreferenceUtils mPreferenceUtils;
    private FabricTracker fabricTracker;
    private DrawerLayoutDebug mDrawerDebug;
    private GPSTracker gpsTracker;
    private Utils utils;
    private BroadcastReceiver authReceiver;
    private BroadcastReceiver notificationReceiver;
    private User user;
    private View noInternetConnectionView;
    /**
     * Shared with CustomWebViewClient. onResume clears its in-progress flag once a token is
     * stored, and it skips deleting cookies while the flag is set.
     */
    private LoginStatus loginStatus;

    /**
     * Turns login events from the web view client into LoginReceiver broadcasts to the auth
     * screens.
     */
    private final CustomWebViewClient.LoginCallback PIN_CALLBACK = new CustomWebViewClient.LoginCallback() {
        @Override
        public void invalidPin() {
            LoginReceiver.sendInvalidPin(MainActivity.this);
        }

        @Override
        public void deletePin() {
            LoginReceiver.sendDeletePin(MainActivity.this);
        }

        @Override
        public void finishAuthActivity() {
            LoginReceiver.sendSuccess(MainActivity.this);
        }

        @Override
        public void expiredPin() {
            LoginReceiver.sendExpiredPin(MainActivity.this);
            // Besides reporting the expired PIN, the web view is sent to the bypass URL.
            loadBypassUrl();
        }
    };
    private final CustomWebViewClient.PageFinishedLoadingCallback mPageFinishedLoadingCallback = new CustomWebViewClient.PageFinishedLoadingCallback() {
        @Override
        public void pageFinishedLoading() {
            // Runs after every page load but acts once per notification. The action is set to
            // empty and the extras are replaced, so later loads fail the action check and skip.
            if (intent != null && intent.getAction() != null) {
                if ("notificationAction".equals(intent.getAction())) {
                    tryLoadFromNotification(intent, webview);
                    if (intent.getExtras() != null) {
                        intent.replaceExtras(new Bundle());
                    }
                    intent.setAction("");
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything createPresenter reads (preferences, network calls, utils, cookie utils) is
        // resolved before super.onCreate, and presenter is already used right after it.
        mPreferenceUtils = GameWrapperApplication.getApplicationComponent().providePreferenceUtils();
        networkUtils = GameWrapperApplication.getApplicationComponent().provideNetworkCalls();
        utils = GameWrapperApplication.getApplicationComponent().provideUtilsClass();
        networkChangeReceiver = GameWrapperApplication.getApplicationComponent().provideNetworkReceiver(this);
        notificationReceiver = GameWrapperApplication.getApplicationComponent().provideNotificationReceiver(this);
        user = GameWrapperApplication.getApplicationComponent().provideUser();
        authReceiver = GameWrapperApplication.getApplicationComponent().provideAuthReceiver(this);

        ConfigurationParser.Companion.updateEnvironment();
        // cookiesUtils and mWebApi both take the web view, so it is obtained first. mWebApi is
        // released again in onDestroy.
        webview = GameWrapperApplication.getApplicationComponent().provideWebView(this);
        cookiesUtils = GameWrapperApplication.getApplicationComponent().provideCookieUtils(webview);
        mWebApi = new WebApi(this, webview, mPreferenceUtils);
        super.onCreate(savedInstanceState);
        gpsTracker = new GPSTracker(this);

        AuthReceiver.register(this, (AuthReceiver) authReceiver);
        Fabric.with(this, new Crashlytics());
        presenter.updateServerUrl();
        // The views are inflated and sized before the layout is set. The web view is not attached
        // here; addWebview attaches it.
        initializeView();
        setContentView(R.layout.activity_main);
        // This assigns parentLayout, so addSplash and the snackbar view methods must come after
        // this call.
        initializeSideMenuDrawer();
        addSplash();
        ActivityUtils.debugDeeplink(getIntent(), mPreferenceUtils);
        intent = this.getIntent();
        // Only reports the opening and may set up the chat handler. The notification content is
        // shown later, from the page-finished callback.
        handlePush(intent);
        reloadWebView = false;
        mPreferenceUtils.storePolicyBypass(false);
        fabricTracker = new FabricTracker(this);
        fabricTracker.trackAppLaunch();
        // Facebook tracking is set up only when the app id resource is non-empty. Otherwise
        // facebookTracker stays null, which firstLaunchFlow checks.
        String facebookId = getResources().getString(R.string.facebook_app_id);
        if (!facebookId.isEmpty()) {
            facebookTracker = new FacebookTracker();
            facebookTracker.trackAppLaunch();
            FacebookSdk.setIsDebugEnabled(true);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        }

        // Must exist before setWebViewClient, which passes it to CustomWebViewClient.
        loginStatus = new LoginStatus();
        setWebViewClient();
        //initialize GTM
        new GoogleTracker().initializeGtmContainerHolder(this);
        presenter.start();
        // One receiver is registered for both clear actions. A single unregisterReceiver call in
        // onDestroy removes both filters.
        LocalBroadcastManager.getInstance(this).registerReceiver(clearDataListener,
                new IntentFilter("clearWebData"));
        LocalBroadcastManager.getInstance(this).registerReceiver(clearDataListener,
                new IntentFilter("clearALLData"));
        //remember the launch date
        DataCleanerManager.INSTANCE.storeLaunchDate(new Date());
        //check if a forced update is pending
        shouldDisplayForceUpdate();
    }

    /**
     * Shows nothing unless the intent is an FCM notification and geofencing does not block app
     * use. Marketing promotions and plain messages take different display paths.
     */
    private void tryLoadFromNotification(Intent intent, WebView webView) {
        Utils.checkNotNull(intent);
        Utils.checkNotNull(webView);
        if (FcmService.isFcmNotification(intent) && !mGeofencingPresenter.isAppUsageBlocked()) {
            FcmNotification notification = FcmService.getNotificationFromIntent(intent);
            if (notification.isMarketingPromotion()) {
                showPromotion(notification);
            } else {
                showMessage(notification);
            }
        }
    }

    /**
     * clearWebData drops the web cache and all cookies, then reloads. clearALLData does the same
     * and also clears the stored auth option and sets the first-login flag before the reload.
     */
    private final BroadcastReceiver clearDataListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals("clearWebData")) {
                    webview.clearCache(true);
                    cookiesUtils.clearAllCookies(null);
                    reloadWebView();
                } else if (intent.getAction().equals("clearALLData")) {
                    webview.clearCache(true);
                    cookiesUtils.clearAllCookies(null);
                    mPreferenceUtils.clearAuthOption();
                    mPreferenceUtils.storeFirstLogin(true);
                    reloadWebView();
                }
            }
        }
    };

    /**
     * Inflates the no-connection overlay and the splash without a parent. They and the web view
     * get full-size layout params, so each fills parentLayout when attached.
     */
    private void initializeView() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webview.setLayoutParams(params);

        noInternetConnectionView = getLayoutInflater().inflate(R.layout.snackbar_nointernetconnection, null);
        noInternetConnectionView.setLayoutParams(params);
        splash = getLayoutInflater().inflate(R.layout.splash, null);
        splash.setLayoutParams(params);

        // The splash logo is swapped to another drawable only when shouldShowApostrophe holds.
        if (shouldShowApostrophe()) {
            ImageView logo = splash.findViewById(R.id.logoSplash);
            logo.setImageResource(R.drawable.white_logo_it);
        }
    }

    private boolean shouldShowApostrophe() {
        // True only when the jurisdiction verifier reports isItaly and the build's PRODUCT_ENTITY
        // contains a fixed substring.
        return GameWrapperApplication.getApplicationComponent().provideVerifier(JurisdictionIdentifier.getInstance()).isItaly() && BuildConfig.PRODUCT_ENTITY.contains("bfcasino");
    }

    private void initializeSideMenuDrawer() {
        parentLayout = findViewById(R.id.drawer_layout);
        // The drawer is locked closed, so it cannot be swiped open. DrawerLayoutDebug receives
        // this activity as the item-selected listener.
        parentLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerDebug = new DrawerLayoutDebug();
        mDrawerDebug.initializeSideMenuDrawer(this, parentLayout, this, webview, mPreferenceUtils);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Network and notification events arrive only between onStart and onStop; onStop
        // unregisters both.
        ActivityUtils.startConnectivityIntentFilter(this, networkChangeReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("notificationAction"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        String cookieToken = mPreferenceUtils.getSessionToken();
        String browserToken = user.getSessionToken();
        String jurisdiction = JurisdictionIdentifier.getInstance().getJurisdiction();
        boolean loggedIn = mPreferenceUtils.isLoggedIn();

        // A logged-in user with a non-empty stored token gets both cookies on the jurisdiction's
        // domain; for token abc that writes ssoid=abc and loggedIn=true. Otherwise both cookies
        // are deleted, unless a login is in progress, so a login still running in the web view is
        // not undone.
        if (loggedIn && cookieToken != null && !cookieToken.isEmpty()) {
            cookiesUtils.setCookie(mPreferenceUtils.getDomainUrl(jurisdiction), HEADER_SESSION_COOKIE_NAME + "=" + cookieToken);
            cookiesUtils.setCookie(mPreferenceUtils.getDomainUrl(jurisdiction), "loggedIn" + "=" + loggedIn);
            loginStatus.setLoginInProgress(false);
        } else  if (!loginStatus.isLoginInProgress()){
            cookiesUtils.deleteCookie(mPreferenceUtils.getDomainUrl(jurisdiction), HEADER_SESSION_COOKIE_NAME);
            cookiesUtils.deleteCookie(mPreferenceUtils.getDomainUrl(jurisdiction), "loggedIn");
        }

        // The ssoid cookie is read back for the page now shown. If it is empty, the messaging SDK
        // is logged out; on success the chat notification is hidden and the handler is marked as
        // not initialised.
        String liveChatSsoid = cookiesUtils.getCookie(HEADER_SESSION_COOKIE_NAME, webview.getUrl());

        if (Utils.isStringEmpty(liveChatSsoid)) {
            EvdeDexHandler.INSTANCE.setSsoidCookie(null);
            LogoutEvdeDexCallback logoutEvdeDexCallback = new LogoutEvdeDexCallback() {
                @Override
                public void onLogoutSucceed() {
                    NotificationUI.hideNotification(MainActivity.this);
                    EvdeDexHandler.INSTANCE.setSDKInitialized(false);
                }

                @Override
                public void onLogoutFailed() {
                    Log.d("-->", "Logout Failed from EvdeDex SDK");
                }
            };
            EvdeDex.logOut(this, EvdeDexHandler.INSTANCE.getAccountID(), this.getPackageName(), logoutEvdeDexCallback);
        }

        webview.onResume();
        // Reloads only after a previous pause, and only when the stored cookie token and the
        // user's session token differ.
        if (appIsRunning && !Utils.areStringsEqual(cookieToken, browserToken)) {
            reloadWebView();
        }

        // While no country code has been resolved, location permission is checked again on every
        // resume.
        if (mGeofencingPresenter.getCountryCode().isEmpty()) {
            presenter.checkLocationPermission(gpsTracker);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The exception is caught and printed so onStop does not crash.
        try {
            unregisterReceiver(networkChangeReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AuthReceiver.unregister(this, authReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(clearDataListener);

        mWebApi.unregister();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webview.onPause();
        appIsRunning = true;
    }

    @Override
    public void blockAppUsage() {
        BlockAppActivity.start(this);
    }

    @Override
    public void firstLaunchFlow() {
        if (facebookTracker != null) {
            facebookTracker.trackAppInstallFirstLaunchEvent();
        }
        fabricTracker.trackAppInstallFirstLaunchEvent();
    }


    @Override
    protected MainContract.Presenter createPresenter() {
        // UpdatesPresenter holds a static context, which this assigns before the presenters are
        // built.
        UpdatesPresenter.context = this;
        mGeofencingPresenter = new GeofencingPresenter(utils, this);
        XSellRemoteDatasource xSellRemoteDB = new XSellRemoteDatasource(mPreferenceUtils, networkUtils);
        MainPresenter mainPresenter = new MainPresenter(mPreferenceUtils, mGeofencingPresenter, cookiesUtils, xSellRemoteDB);
        // Geofencing reset: the locale goes back to the default, the server URL is updated, both
        // session cookies are deleted for the current jurisdiction's domain, the stored auth
        // option is cleared and first login is flagged, and then the content URL is loaded.
        mGeofencingPresenter.callback = () -> {
            LocalizationHelper.setLocale(MainActivity.this, LocalizationHelper.defaultLanguage);
            mainPresenter.updateServerUrl();
            cookiesUtils.deleteCookie(mPreferenceUtils.getDomainUrl(JurisdictionIdentifier.jurisdiction()), HEADER_SESSION_COOKIE_NAME);
            cookiesUtils.deleteCookie(mPreferenceUtils.getDomainUrl(JurisdictionIdentifier.jurisdiction()), "loggedIn");
            mPreferenceUtils.clearAuthOption();
            mPreferenceUtils.storeFirstLogin(true);
            refreshUrl();
        };
        return mainPresenter;
    }

    @Override
    public void refreshUrl() {
        webview.loadUrl(Configuration.Companion.getContentUrl());
    }

    @Override
    public void onBackPressed() {
        // Back checks run in this order: an open drawer closes first; otherwise the web view goes
        // back in history unless the current URL contains the identity domain; otherwise the
        // default handling runs. For example, on a page under the identity domain, back skips web
        // history.
        String accountUrl = UrlUtils.getIdentityDomainUrlForJurisdiction(JurisdictionIdentifier.getInstance());
        String currentUrl = UrlUtils.getLastUrl(webview);
        if (parentLayout.isDrawerOpen(GravityCompat.START)) {
            parentLayout.closeDrawer(GravityCompat.START);
        } else if (webview.canGoBack() && !currentUrl.contains(accountUrl)) {
            webview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Ignored until the web view has a URL. Connection state is read again from
        // NetworkChangeReceiver instead of isConnected. On reconnect it reloads only if the
        // overlay is attached and a snackbar exists, so a reconnect with no earlier drop does
        // nothing.
        if (webview.getUrl() != null && !webview.getUrl().isEmpty()) {
            presenter.onNetworkConnectionChanged(isConnected, webview.getUrl(), reloadWebView);
            if (!NetworkChangeReceiver.isConnected()){
                snackBar = AlertUtils.showNoInternetConnectionSnackbar(this, parentLayout);
                addSnackBarView();
            } else {
                if (noInternetConnectionView.getParent() != null && snackBar != null) {
                    detachSnackBar();
                    reloadWebView();
                }
            }
        }
    }

    @Override
    public boolean isFromMarket() {
        return Utils.isMarketVersion(this);
    }

    @Override
    public void reloadWebView() {
        webview.reload();
    }

    @Override
    public void addWebview() {
        ActivityUtils.attachView(parentLayout, webview);
    }

    @Override
    public void addSplash() {
        ActivityUtils.attachView(parentLayout, splash);
    }

    @Override
    public void addSnackBarView() {
        ActivityUtils.attachView(parentLayout, noInternetConnectionView);
    }

    /**
     * Expects snackBar to have been set by an earlier no-connection event;
     * onNetworkConnectionChanged checks this before calling.
     */
    @Override
    public void detachSnackBar() {
        ActivityUtils.detachView(noInternetConnectionView);
        snackBar.dismiss();
    }

    @Override
    public void setWebViewClient() {
        mCustomWebViewClient = new CustomWebViewClient(this, this,
                webview, parentLayout, splash, mPreferenceUtils, loginStatus);
        mCustomWebViewClient.setLoginCallback(PIN_CALLBACK);
        mCustomWebViewClient.setPageFinishedLoadingCallback(mPageFinishedLoadingCallback);
        webview.setWebViewClient(mCustomWebViewClient);
        // With multiple-window support on, links that open a new window reach onCreateWindow
        // below.
        webview.getSettings().setSupportMultipleWindows(true);
        webview.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // The request is stored so it can be granted after the OS permission dialog. If
                // the permission is already held, it is answered here on Lollipop and later.
                permissionRequest = request;
                boolean cameraPermissionNotGranted = ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
                if (cameraPermissionNotGranted) {
                    requestCameraPermission();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    grantCamera(request);
                }
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                // Any callback still pending is answered with null first, since each callback must
                // get exactly one answer.
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;

                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");

                startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
                // Returning true tells the web view the chooser is handled here; mFilePathCallback
                // is answered in onActivityResult.
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // The hit-test extra holds the link that was hit. Links the client cannot handle
                // open in a Custom Tab. Returning false means no new WebView window is created.
                WebView.HitTestResult result = view.getHitTestResult();
                String data = result.getExtra();
                String originalUrl = view.getOriginalUrl();
                if (!mCustomWebViewClient.canHandleAction(data, originalUrl)) {
                    mCustomWebViewClient.openInChromeCustomTab(data);
                }
                return false;
            }
        });
    }

    public void invokeCallback(String functionName, String json) {
        // json is inserted raw as the argument, so it must be a valid JavaScript expression. For
        // example, functionName onLogin with json {"ok":true} loads
        // javascript:window.wrapper.callback.onLogin({"ok":true}).
        String cb = String.format("javascript:window.wrapper.callback.%s(%s)", functionName, json);
        webview.loadUrl(cb);
    }

    @Override
    public void showPromotion(FcmNotification notification) {
        AlertUtils.showPromotion(webview, notification);
    }

    @Override
    public void showMessage(FcmNotification notification) {
        AlertUtils.showMessage(webview, notification);
    }

    @Override
    public void postData(String pin, String pinToken) {
        webview.postData(pin, pinToken);
    }

    @Override
    public void loadBypassUrl() {
        webview.loadBypassUrl();
    }


    /**
     * FingerprintManager and its system service need API 23.
     */
    @RequiresApi(api = 23)
    @Override
    public void showSetup() {
        final KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        final FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
         LoginMethods loginMethods = LoginMethods.createInstance(new JurisdictionVerifier(mPreferenceUtils.getUserState()));
        // When the login methods allow fingerprint and it is usable on this device, a dialog is
        // shown whose OK starts fingerprint auth. Otherwise setup opens if PIN is allowed, or if
        // fingerprint is allowed and the hardware is present. With neither, nothing is shown.
        boolean useFingerprint = loginMethods.isFingerprintVisible() && FingerprintUtils.checkFingerprintAvailability(MainActivity.this, keyguardManager, fingerprintManager);
        if (useFingerprint) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(String.format(getResources().getString(R.string.fingerprint_login_dialog_title), "Fingerprint Login"));
            builder.setMessage(R.string.fingerprint_login_dialog_message)
                    .setPositiveButton(R.string.ok, (dialog, which) -> new DefaultFingerprintAuth(MainActivity.this).initFingerprint())
                    .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
            builder.show();
        } else if (loginMethods.isPinVisible() || (loginMethods.isFingerprintVisible() && FingerprintUtils.checkFingerprintHardware(this))) {
            SetupActivity.start(this, loginMethods);
            GoogleTracker.trackAlternativeLoginOptionsDisplayedEvent(false, loginMethods, this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // these request codes belong to the auth flow; everything else is the file chooser
        if (requestCode == 65538 || requestCode == 131074) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }
        // results stays null on cancel or when no data comes back, which tells the page no file
        // was chosen. Only the single data URI is read.
        Uri[] results = null;
        if (resultCode == RESULT_OK && intent != null) {
            String dataString = intent.getDataString();
            if (dataString != null) {
                results = new Uri[]{Uri.parse(dataString)};
            }
        }
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(results);
        }
        // Cleared so a later onShowFileChooser does not answer a request that is already finished.
        mFilePathCallback = null;
    }

    // only the camera is covered by the permission asked for; other resources are not granted
    private static void grantCamera(PermissionRequest request) {
        if (Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
            request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
        } else {
            request.deny();
        }
    }

    private void requestCameraPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA:
                // The pending web request is granted only when exactly one result comes back and
                // it is a grant.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (permissionRequest != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        grantCamera(permissionRequest);
                    }
                }
                break;
            case GeofencingPresenter.MY_PERMISSIONS_REQUEST_LOCATION:
                // A denied location permission, or an empty result from a cancelled dialog, sends
                // the user to the block screen and finishes this activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mGeofencingPresenter.startLocation(gpsTracker);
                } else {
                    redirectUser();
                }
            default:
                break;
        }
    }

    private void redirectUser() {
        Intent intent = new Intent(this, BlockAppActivity.class);
        // The block screen starts in a new task with no animation. finish removes this screen, so
        // back cannot return to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    private void handlePush(Intent intent) {
        // Every launch intent is passed to FcmService. The chat handler is set up only when the
        // live_person_push_notification extra is true.
        FcmService.notifyOpening(this, intent);
        if (intent.getBooleanExtra("live_person_push_notification", false)) {
            EvdeDexHandler.INSTANCE.setup(this);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Item handling goes to DrawerLayoutDebug, together with the geofencing presenter, GPS
        // tracker and main presenter.
        return mDrawerDebug.drawerItemSelected(menuItem, mGeofencingPresenter, gpsTracker, presenter);
    }


    private void shouldDisplayForceUpdate() {
        // The obsolete alert shows only when the FORCE_UPDATE prefs mark a forced update and hold
        // a non-empty latest version that differs from this build's VERSION_NAME. An empty or
        // matching stored version shows nothing.
        SharedPreferences sharedPreferences = getSharedPreferences("FORCE_UPDATE", Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("isForceUpdate", false)) {
            String currentApkVersion = sharedPreferences.getString("latestAPKVersion", "");
            if (!currentApkVersion.isEmpty() && !currentApkVersion.equals(BuildConfig.VERSION_NAME)) {
                UpdatesPresenter.showObsoleteAlert(sharedPreferences.getString("localizedMessage", ""));
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped by LocalizationHelper, so resources use the chosen locale
        // from the first lookup.
        super.attachBaseContext(LocalizationHelper.onAttach(newBase));
    }

}
