/*
 * Declares the application-wide providers that supply the app's shared objects: context,
 * preferences, analytics trackers and loggers, Gson, HTTP clients, broadcast receivers, the game
 * web view, notification and cross-sell services, and the jurisdiction verifier. Providers that
 * need input for one use take it as an argument, such as the activity for the web view or the
 * listener for a receiver. One setter, setAppsFlyerConversionData, stores conversion data that
 * provideAppsFlyerConversionData later returns. ApplicationModule implements the interface and
 * decides whether each call returns a cached or a fresh object.
 */
package injection.components;

import analytics.apps_flyer.AppsFlyerTracker;
import analytics.fabric.FabricTracker;
import analytics.facebook.FacebookTracker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.answers.Answers;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;

import data.objects.User;
import data.security.SecureDataset;

import domain.jurisdiction.JurisdictionIdentifier;
import domain.jurisdiction.JurisdictionVerifier;
import domain.notifications.SubscribeUsecase;
import domain.xsell.XSellLocalDatasource;

import java.util.Map;

import lantevio.NotificationsInterface;

import okhttp3.OkHttpClient;

import receivers.AuthReceiver;
import receivers.NetworkChangeReceiver;
import receivers.NotificationReceiver;

import ui.security.domain.NewLaunch;
import ui.webview.GameWrapperWebView;

import util.CookiesUtils;
import util.PreferenceUtils;
import util.Utils;
import util.network.HttpLoggingInterceptor;
import util.network.NetworkUtils;

public interface ApplicationComponent {

    Context provideContext();

    PreferenceUtils providePreferenceUtils();

    CookiesUtils provideCookieUtils(GameWrapperWebView gameWrapperWebView);

    AppsFlyerLib provideAppsFlyerLib();

    AppsFlyerTracker provideAppsFlyerTracker();

    AppEventsLogger provideFacebookAppEventsLogger();

    FacebookTracker provideFacebookTracker();

    FabricTracker provideFabricTracker();

    Answers provideFabricEventsLogger();

    Map<String,String> provideAppsFlyerConversionData();

    void setAppsFlyerConversionData(Map<String,String> conversionData);

    User provideUser();

    SecureDataset provideSecureDataset();

    Gson provideGson();

    NewLaunch provideNewLaunch();

    OkHttpClient provideOkHttpClient();

    GameWrapperWebView provideWebView(Activity activity);

    NetworkUtils provideNetworkCalls();

    BroadcastReceiver provideNetworkReceiver(NetworkChangeReceiver.ConnectivityReceiverListener listener);

    BroadcastReceiver provideAuthReceiver(AuthReceiver.AuthCallback callback);

    BroadcastReceiver provideNotificationReceiver(NotificationReceiver.NotificationsCallback callback);

    NotificationsInterface provideNotificationsInterface();

    SubscribeUsecase provideNssSubscribe();

    XSellLocalDatasource provideXsell();

    Utils provideUtilsClass();

    JurisdictionVerifier provideVerifier(JurisdictionIdentifier identifier);

    /**
     * Both overloads build a client over the platform's default trust store. In ApplicationModule
     * the no-argument form supplies its own logging interceptor.
     */
    OkHttpClient provideDefaultTrustClient();

    OkHttpClient provideDefaultTrustClient(HttpLoggingInterceptor loggingInterceptor);
}
