/*
 * Implements ApplicationComponent from a single Context. Some providers create their object on the
 * first call and keep it in a field, so later calls return the same instance: Gson, the OkHttp
 * client, preferences, AppsFlyer, the Facebook and Fabric loggers, Utils, NetworkUtils,
 * CookiesUtils and User. Other providers build a new object on every call, among them the
 * trackers, SecureDataset, receivers, the web view, the cross-sell datasource, the verifier and
 * the default-trust clients. Cached providers call one another, so NetworkUtils and every
 * cross-sell datasource share one Gson.
 */
package injection.modules;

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
import com.google.gson.GsonBuilder;

import data.objects.User;
import data.security.SecureDataset;

import domain.jurisdiction.JurisdictionIdentifier;
import domain.jurisdiction.JurisdictionVerifier;
import domain.notifications.SubscribeUsecase;
import domain.userState.UserState;
import domain.xsell.XSellLocalDatasource;

import injection.components.ApplicationComponent;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import lantevio.NotificationsInterface;

import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;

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

public class ApplicationModule implements ApplicationComponent {
    private Context context;

    private PreferenceUtils preferenceUtils;
    private Gson gson;
    private OkHttpClient okHttpClient;
    private GameWrapperWebView mWebView;
    private AppsFlyerLib appsFlyerLib;
    /**
     * Stays null until setAppsFlyerConversionData stores a map, and provideAppsFlyerConversionData
     * returns it as it is.
     */
    private Map<String, String> conversionData;
    private NetworkUtils networkCalls;
    /**
     * Holds only the most recent network receiver, because each provideNetworkReceiver call
     * replaces it.
     */
    private NetworkChangeReceiver mReceiver;
    private CookiesUtils mCookiesUtils;
    private AppEventsLogger appEventsLogger;
    private Answers fabricEventsLogger;
    private Utils utils;
    private User user;

    public ApplicationModule(Context context) {
        this.context = context;
    }

    @Override
    public Gson provideGson() {
        if (gson == null) {
            // Built once with pretty printing. This single Gson is shared by NetworkUtils and
            // every XSellLocalDatasource.
            gson = new GsonBuilder().setPrettyPrinting().create();
        }

        return gson;
    }

    @Override
    public OkHttpClient provideOkHttpClient() {
        if (okHttpClient == null) {
            // The cached client uses a logging interceptor set to NONE and otherwise OkHttp
            // defaults. The default-trust clients, by contrast, are rebuilt on each call.
            okHttpClient = createClient(createLoggingInterceptor());
        }

        return okHttpClient;
    }

    @Override
    public Context provideContext() {
        return context;
    }

    @Override
    public PreferenceUtils providePreferenceUtils() {
        if (preferenceUtils == null) {
            preferenceUtils = PreferenceUtils.getInstance();
        }
        return preferenceUtils;
    }

    @Override
    public AppsFlyerLib provideAppsFlyerLib() {
        if (appsFlyerLib == null) {
            appsFlyerLib = AppsFlyerLib.getInstance();
            // Collection of IMEI and Android ID is turned off only here, on first creation. Later
            // calls return this already configured instance.
            appsFlyerLib.setCollectIMEI(false);
            appsFlyerLib.setCollectAndroidID(false);
        }
        return appsFlyerLib;
    }

    @Override
    public AppsFlyerTracker provideAppsFlyerTracker() {
        // Trackers are not cached, so each call gets a new instance bound to the stored context.
        return new AppsFlyerTracker(provideContext());
    }

    @Override
    public FacebookTracker provideFacebookTracker() {
        return new FacebookTracker();
    }

    @Override
    public FabricTracker provideFabricTracker() {
        return new FabricTracker(provideContext());
    }

    @Override
    public AppEventsLogger provideFacebookAppEventsLogger() {
        if (appEventsLogger == null) {
            appEventsLogger = AppEventsLogger.newLogger(context);
        }
        return appEventsLogger;
    }

    @Override
    public Answers provideFabricEventsLogger() {
        if (fabricEventsLogger == null) {
            fabricEventsLogger = Answers.getInstance();
        }
        return fabricEventsLogger;
    }

    @Override
    public Utils provideUtilsClass() {
        if (utils == null) {
            utils = new Utils(provideContext());
        }
        return utils;
    }

    @Override
    public Map<String,String> provideAppsFlyerConversionData() {
        return conversionData;
    }

    @Override
    public void setAppsFlyerConversionData(Map<String,String> conversionData) {
        this.conversionData = conversionData;
    }

    @Override
    public SecureDataset provideSecureDataset() {
        return new SecureDataset(context);
    }

    @Override
    public NetworkUtils provideNetworkCalls() {
        if (networkCalls == null) {
            // Takes the shared Gson. NotificationsInterface and SubscribeUsecase both receive this
            // same NetworkUtils instance.
            networkCalls = new NetworkUtils(provideGson());
        }
        return networkCalls;
    }

    public OkHttpClient createClient(HttpLoggingInterceptor loggingInterceptor) {
        return new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .build();
    }

    @Override
    public OkHttpClient provideDefaultTrustClient() {
        // Each call builds a new interceptor and a new client, and nothing is cached.
        return provideDefaultTrustClient(createLoggingInterceptor());
    }

    @Override
    public OkHttpClient provideDefaultTrustClient(HttpLoggingInterceptor loggingInterceptor) {
        return createDefaultTrustHttpClient(loggingInterceptor);
    }

    /**
     * Builds a client whose TLS uses the platform's default trust store and OkHttp's hostname
     * verifier. Any setup exception is rethrown unchecked as a RuntimeException.
     */
    public static OkHttpClient createDefaultTrustHttpClient(HttpLoggingInterceptor logging) {
        try {
            // The platform's default trust managers, which validate server certificate chains
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the system's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            // Install the default trust manager
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());

            // Create an ssl socket factory with the default trust manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // OkHttp takes the trust manager together with the socket factory. The first manager
            // is cast to X509TrustManager, so the default algorithm's first manager must be of
            // that type.
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);
            // the host name must match the server's certificate
            builder.hostnameVerifier(OkHostnameVerifier.INSTANCE);

            return builder.addInterceptor(logging).build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static HttpLoggingInterceptor createLoggingInterceptor() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Level NONE makes the interceptor log nothing, so clients from the no-argument providers
        // start silent.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        return logging;
    }

    @Override
    public BroadcastReceiver provideNetworkReceiver(NetworkChangeReceiver.ConnectivityReceiverListener listener) {
        mReceiver = new NetworkChangeReceiver(listener);
        return mReceiver;
    }

    @Override
    public BroadcastReceiver provideNotificationReceiver(NotificationReceiver.NotificationsCallback callback) {
        return new NotificationReceiver(callback);
    }

    @Override
    public BroadcastReceiver provideAuthReceiver(AuthReceiver.AuthCallback authCallback) {
        return new AuthReceiver(authCallback);
    }

    @Override
    public NotificationsInterface provideNotificationsInterface() {
        return new NotificationsInterface(provideNetworkCalls(), providePreferenceUtils());
    }

    @Override
    public SubscribeUsecase provideNssSubscribe() {
        return new SubscribeUsecase(provideNetworkCalls());
    }

    @Override
    public NewLaunch provideNewLaunch() {
        return new NewLaunch(context);
    }

    @Override
    public GameWrapperWebView provideWebView(Activity activity) {
        return new GameWrapperWebView(activity);
    }

    @Override
    public XSellLocalDatasource provideXsell() {
        // Each call returns a new datasource with its own empty list. load() or setJurisdictions()
        // must therefore run on the instance obtained before getSideloadUrl can find anything.
        return new XSellLocalDatasource(provideContext(), provideGson());
    }

    @Override
    public JurisdictionVerifier provideVerifier(JurisdictionIdentifier identifier) {
        UserState userState = providePreferenceUtils().getUserState();
        // With no stored state, falls back to a logged-out user with account id 0, an empty ssoid
        // and username, and the identifier's jurisdiction. If that jurisdiction is empty,
        // UserState turns it into "international".
        if (userState == null) {
            userState = new UserState(false, 0, "", identifier.getJurisdiction(), "");
        }
        return new JurisdictionVerifier(userState);
    }

    @Override
    public CookiesUtils provideCookieUtils(GameWrapperWebView gameWebView) {
        // Created on the first call only. Later calls ignore their gameWebView argument and return
        // the instance tied to the first web view and to the domain current at that time.
        if (mCookiesUtils == null) {
            mCookiesUtils = new CookiesUtils(providePreferenceUtils().getCurrentDomain(), gameWebView, providePreferenceUtils());
        }
        return mCookiesUtils;
    }

    @Override
    public User provideUser() {
        if (user == null) {
            user = new User();
        }
        return user;
    }
}
