/*
 * A WebView that sets itself up on construction. It gets preferences, user and NewLaunch data from
 * the application component, builds cookie and AppsFlyer helpers bound to itself, applies settings
 * and JavaScript bridges, sets two cookies on the content URL and starts loading it. postData
 * sends a PIN login as a POST to the API's pinlogin endpoint, using the game URL and redirect
 * method saved in NewLaunch. loadBypassUrl loads the stored redirect URL. The constructor must
 * create the helpers before initWebView, because the cookies, the AppsFlyer listener and the
 * bridges all use them.
 */
package ui.webview;

import analytics.AnalyticsJavascriptInterface;
import analytics.apps_flyer.AppsFlyerCookies;
import analytics.apps_flyer.AppsFlyerTracker;
import analytics.apps_flyer.AppsFlyerUtils;
import analytics.fabric.FabricTracker;
import analytics.facebook.FacebookTracker;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.valtero.R;

import data.objects.User;
import data.security.SecureDataset;

import domain.jurisdiction.JurisdictionIdentifier;

import injection.components.ApplicationComponent;

import lantevio.CookieResponseInterface;
import lantevio.EvdeDexMessengerInterface;
import lantevio.NotificationsInterface;
import lantevio.StatusBarInterface;

import ui.GameWrapperApplication;
import ui.security.domain.NewLaunch;
import ui.security.domain.PostData;

import util.Configuration;
import util.CookiesUtils;
import util.PreferenceUtils;
import util.UrlUtils;

public class GameWrapperWebView extends WebView {

  /* Fields */
  private CookiesUtils cookiesUtils;
  private AppsFlyerCookies appsFlyerCookies;
  private AppsFlyerUtils appsFlyerUtils;
  private Activity mActivity;
  private User user;
  private PreferenceUtils mPreferenceUtils;
  private SecureDataset mSecureDataset;
  private NewLaunch mNewLaunch;

  /* Constructor */
  public GameWrapperWebView(Activity activity) {
    super(activity);
    mActivity = activity;
    mPreferenceUtils = GameWrapperApplication.getApplicationComponent().providePreferenceUtils();
    mSecureDataset = GameWrapperApplication.getApplicationComponent().provideSecureDataset();
    // The cookie helper is bound to the domain stored at construction time and must exist before
    // appsFlyerUtils and initWebView, which both use it.
    cookiesUtils = new CookiesUtils(mPreferenceUtils.getCurrentDomain(), this, mPreferenceUtils);
    appsFlyerCookies = new AppsFlyerCookies(this);
    appsFlyerUtils = new AppsFlyerUtils(activity, cookiesUtils, appsFlyerCookies);
    user = GameWrapperApplication.getApplicationComponent().provideUser();
    mNewLaunch = GameWrapperApplication.getApplicationComponent().provideNewLaunch();
    // Runs last because it needs the helpers, mActivity and mNewLaunch set above, and it starts
    // the first page load.
    initWebView();
  }

  /* Methods */
  private void initWebView() {
    setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
    // Settings and JavaScript interfaces are applied before the first loadUrl, since added
    // interfaces only become visible to pages loaded afterwards.
    defineWebViewSettings();
    // Both cookies are set on the content URL before it is loaded, so the first request can carry
    // them.
    cookiesUtils.setCookie(Configuration.Companion.getContentUrl(), "wrapper=Android;");
    cookiesUtils.setCookie(Configuration.Companion.getContentUrl(), "car=y;");
    loadUrl(Configuration.Companion.getContentUrl());
    appsFlyerUtils.registerConversionListener();
  }

  /**
   * The POST body is PostData.toString() from the PIN, its token, the game stored in NewLaunch for
   * the current server and domain, and the saved redirect method. getBytes() with no argument
   * encodes it in the platform default charset.
   */
  public void postData(String pin, String pinToken) {
    final PostData postData = new PostData(pin,
            pinToken,
            mNewLaunch.getStartedGame(mPreferenceUtils.getCurrentServer(), mPreferenceUtils.getCurrentDomain()),
            mNewLaunch.getRedirectMethod(),
            JurisdictionIdentifier.getInstance());
    postUrl(UrlUtils.getApiUrl(JurisdictionIdentifier.getInstance()) + "pinlogin", postData.toString().getBytes());
  }

  public void loadBypassUrl() {
    // Loads whatever redirect URL the preferences hold, as a plain GET with no extra headers.
    loadUrl(mPreferenceUtils.getRedirectUrl());
  }

  private void defineWebViewSettings() {
    // JavaScript and DOM storage are enabled for the page and its bridges, but scripts may not
    // open windows on their own.
    getSettings().setJavaScriptEnabled(true);
    getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
    getSettings().setAllowUniversalAccessFromFileURLs(false);
    getSettings().setDomStorageEnabled(true);
    setWebChromeClient(new WebChromeClient());
    getSettings().setAppCacheEnabled(true);
    getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    getSettings().setAppCacheEnabled(true);
    getSettings().setAllowFileAccess(true);
    getSettings().setAllowContentAccess(true);
    // A minimum of 1 removes any practical lower bound on rendered text size.
    getSettings().setMinimumFontSize(1);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      setLayerType(View.LAYER_TYPE_HARDWARE, null);
    } else {
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    // Bridges are added after the settings, from the same application component the constructor
    // reads.
    addJsInterfaces(GameWrapperApplication.getApplicationComponent());
  }

  /**
   * Registers five JavaScript bridges, each under the interface name its class defines.
   */
  private void addJsInterfaces(ApplicationComponent applicationComponent) {
    // Initialization
    final AppsFlyerTracker appsFlyerTracker = applicationComponent.provideAppsFlyerTracker();
    final FabricTracker fabricTracker = applicationComponent.provideFabricTracker();
    final FacebookTracker facebookTracker;
    // The Facebook tracker is created only when facebook_app_id is non-empty; otherwise the cookie
    // bridge receives null in its place.
    if (!mActivity.getResources().getString(R.string.facebook_app_id).isEmpty()) {
      facebookTracker = applicationComponent.provideFacebookTracker();
    } else {
      facebookTracker = null;
    }

    this.addJavascriptInterface(new AnalyticsJavascriptInterface(mActivity), AnalyticsJavascriptInterface.JS_APPS_FLYER_ANALYTICS);
    // The cookie bridge gets this view, the shared NewLaunch and the cookie helper built in the
    // constructor.
    this.addJavascriptInterface(new CookieResponseInterface(mActivity,
            this,
            appsFlyerTracker,
            facebookTracker,
            fabricTracker,
            applicationComponent.providePreferenceUtils(),
            applicationComponent.provideNssSubscribe(),
            applicationComponent.provideXsell(),
            JurisdictionIdentifier.getInstance(),
            mNewLaunch,
            cookiesUtils), CookieResponseInterface.JS_INTERFACE);
    this.addJavascriptInterface(applicationComponent.provideNotificationsInterface(), NotificationsInterface.NOTIF_EVENT);
    this.addJavascriptInterface(new StatusBarInterface(mActivity), StatusBarInterface.JS_INTERFACE);
    this.addJavascriptInterface(new EvdeDexMessengerInterface(mActivity), EvdeDexMessengerInterface.JS_INTERFACE);
  }

  /**
   * Removes the WebView marker and the version info from the user agent.
   */
  private void overrideUserAgent(WebView webView) {
    String originalUserAgent = webView.getSettings().getUserAgentString();
    // String.replace removes every occurrence. For example, "(Linux; Android; wv) Version/4.0
    // Chrome" becomes "(Linux; Android) Chrome", and the result is written back to the same view's
    // settings.
    String cleanUserAgent = originalUserAgent.replace("; wv", "");
    cleanUserAgent = cleanUserAgent.replace(" Version/4.0", "");
    webView.getSettings().setUserAgentString(cleanUserAgent);
  }
}
