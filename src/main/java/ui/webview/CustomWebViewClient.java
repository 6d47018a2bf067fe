/*
 * Routes each WebView navigation through WebNavigationManager, which names an action, and performs
 * that action. Actions include opening the security or auth screen, custom tabs, external apps and
 * mail, and passing PIN outcomes to the login callback. The return value tells the WebView whether
 * to skip the load. Two flags carry state between calls. hideLogin is set when the auth screen
 * opens for a login URL and is cleared by the next unmatched navigation. isWaitingForLPSetup is
 * set on loginSuccess and consumed by the next onPageFinished. That method also clears a stored
 * policy bypass once the current server's URL has loaded, removes the splash view and reattaches
 * the WebView when it is online.
 */
package ui.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslError;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.widget.DrawerLayout;
import android.util.Patterns;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valtero.BuildConfig;

import data.objects.LoginStatus;

import domain.jurisdiction.JurisdictionIdentifier;

import injection.components.ApplicationComponent;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import receivers.NetworkChangeReceiver;

import ui.GameWrapperApplication;
import ui.auth.AuthActivity;
import ui.live_person.EvdeDexHandler;
import ui.security.SecurityOptionsActivity;
import ui.security.domain.NewLaunch;

import util.ActivityUtils;
import util.ComponentOpener;
import util.CookiesUtils;
import util.Log;
import util.PreferenceUtils;
import util.UrlUtils;
import util.Utils;
import util.WebNavigationManager;

public class CustomWebViewClient extends WebViewClient {

  /* Fields */
  private final Context context;
  private final Activity activity;
  private final GameWrapperWebView webView;
  /**
   * Optional: when null, the PIN cases still return true but notify no one, and closeAuthActivity
   * does nothing at all.
   */
  private LoginCallback mLoginCallback;
  /**
   * Set once the auth screen has been opened for a login page, so that it gets closed again
   * on the next navigation.
   */
  private boolean hideLogin = false;
  /**
   * When true, the next previewGames navigation is let through to the WebView and the flag drops
   * back to false.
   */
  private boolean isLoadingPreviewUrl = false;
  private PageFinishedLoadingCallback mPageFinishedLoadingCallback;
  /**
   * Set by a successful login URL; EvdeDex setup is deferred until the following page finishes
   * so the ssoid cookie can be read for that page.
   */
  private boolean isWaitingForLPSetup = false;
  private final DrawerLayout parentLayout;
  private final View splashScreen;
  private final CookiesUtils cookiesUtils;
  private final PreferenceUtils preferenceUtils;
  private final NewLaunch mNewLaunch;
  private final LoginStatus loginStatus;
  /**
   * Private "PREVIEW" preferences file, read here only for its previewNumber entry.
   */
  private final SharedPreferences sharedPreferences;

  /* Constructors */
  public CustomWebViewClient(Context context,
                             Activity activity,
                             GameWrapperWebView webView,
                             DrawerLayout parentLayout,
                             View splashScreenView,
                             PreferenceUtils preferenceUtils,
                             LoginStatus loginStatus) {
    this.context = context;
    this.activity = activity;
    this.webView = webView;
    this.parentLayout = parentLayout;
    this.splashScreen = splashScreenView;
    ApplicationComponent applicationComponent = GameWrapperApplication.getApplicationComponent();
    this.cookiesUtils = applicationComponent.provideCookieUtils(webView);
    this.preferenceUtils = preferenceUtils;
    this.mNewLaunch = applicationComponent.provideNewLaunch();
    this.loginStatus = loginStatus;
    sharedPreferences = context.getSharedPreferences("PREVIEW", Context.MODE_PRIVATE);
  }

  /* Methods */
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // Returning true cancels this load; the WebView's original URL is passed along so the action
    // can be matched in context.
    return canHandleAction(url, webView.getOriginalUrl());
  }

  public boolean canHandleAction(String url, String originalUrl) {
    String action = WebNavigationManager.Companion.actionForURL(url, originalUrl);
    // An empty action string means the URL matched none of the known actions.
    if (!action.isEmpty()) {
      return performWebAction(url, action);
    }

    // The first unmatched navigation after the auth screen opened closes it, once.
    if (hideLogin) {
      closeAuthActivity(false);
      hideLogin = false;
    }

    // Handle email addresses (open in app client)
    if (Patterns.EMAIL_ADDRESS.matcher(url).matches()) {
      final Intent emailIntent = new Intent(Intent.ACTION_SEND);
      emailIntent.setType("text/plain");
      emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{url});
      context.startActivity(emailIntent);
      return true;
    }

    // Everything else loads normally in the WebView.
    return false;
  }

  @Override
  public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);
    Log.e("debug", "onPageFinished");

    // The page-finished callback runs before the deferred EvdeDex setup and the splash and attach
    // handling below.
    if (mPageFinishedLoadingCallback != null) mPageFinishedLoadingCallback.pageFinishedLoading();
    // Runs once per login success; the flag is cleared so later page loads do not repeat the
    // EvdeDex setup.
    if (isWaitingForLPSetup) {
      EvdeDexHandler.INSTANCE.disableWebMessageButton();
      EvdeDexHandler.INSTANCE.setSsoidCookie(cookiesUtils.getCookie("ssoid", url));
      EvdeDexHandler.INSTANCE.setup(activity);
      isWaitingForLPSetup = false;
    }

    final String domainUrl = JurisdictionIdentifier.domainFor(preferenceUtils.getCurrentDomain(),
            JurisdictionIdentifier.jurisdiction());

    // Remove bypass policies if already logged in
    if (url.contains(String.format(preferenceUtils.getCurrentServer(), domainUrl))) {
      // The bypass is written only when it is set, so ordinary page loads cause no preference
      // write.
      if (preferenceUtils.isPolicyBypass()) {
        preferenceUtils.storePolicyBypass(false);
      }
    }

    // Hide splash screen in case it is still shown
    ActivityUtils.detachView(splashScreen);

    // Attach webView in case it is detached and we have an internet connection
    if (!ActivityUtils.isViewAttached(webView, parentLayout) && NetworkChangeReceiver.isConnected()) {
      ActivityUtils.attachView(parentLayout, webView);
    }
  }

  /**
   * Maps an action name to its side effect. Returning true makes the WebView skip url, false lets
   * it load, and unknown actions return false.
   */
  public boolean performWebAction(String url, String action) {
    switch (action) {
      case "security":
        // Cancels any load in progress before the security screen is started.
        webView.stopLoading();
        SecurityOptionsActivity.start(context);
        return true;
      case "login":
        // The native auth screen replaces the web login only if all of these hold: the URL has no
        // "error" or "chat_landing" text, no policy bypass is stored, and the auth option is on.
        // The URL is stored as redirect URL and in NewLaunch before the screen opens.
        if (!url.contains("error") && !preferenceUtils.isPolicyBypass()
                && preferenceUtils.isAuthOptionEnabled() && !url.contains("chat_landing")) {
          preferenceUtils.storeRedirectUrl(url);
          mNewLaunch.saveNewStart(url);
          mNewLaunch.saveRedirectMethod(url);
          webView.stopLoading();
          AuthActivity.start(context, cookiesUtils);
          // Marks the auth screen as open, so the next unmatched navigation in canHandleAction
          // closes it.
          hideLogin = true;
          return true;
        }
        // Otherwise any open auth screen is closed without resetting the counter, and the web
        // login page loads.
        closeAuthActivity(false);
        return false;
      // Returns false so the WebView still loads the success page, which will trigger the deferred
      // EvdeDex setup.
      case "loginSuccess":
        // Passing true makes closeAuthActivity also reset the stored counter.
        closeAuthActivity(true);
        handleEvdeDexMessenger(url);
        return false;
      // Only invalidPIN stops the load; deletedPin and expiredPIN do not. All three return true,
      // so the URL itself is never loaded.
      case "invalidPIN":
        webView.stopLoading();
        if (mLoginCallback != null) mLoginCallback.invalidPin();
        return true;
      case "deletedPin":
        if (mLoginCallback != null) mLoginCallback.deletePin();
        return true;
      case "expiredPIN":
        if (mLoginCallback != null) mLoginCallback.expiredPin();
        return true;
      case "openInChromeCustomTab":
        openInChromeCustomTab(url);
        return true;
      case "openInChromeCustomTabLoggedIn":
        // The page is wrapped in the SSO URL carrying the session token before the tab opens.
        openInChromeCustomTab(getRedirectUrl(url));
        return true;
      case "openDocumentInChromeCustomTab":
        // Documents open through an embedded online viewer, with the URL encoded as its url
        // parameter; other URLs open directly.
        if (Utils.isDocument(url)) {
          openInChromeCustomTab("https://docs.google.com/gview?embedded=true&url="+ UrlUtils.encodeUrl(url));
        } else {
          openInChromeCustomTab(url);
        }
        return true;
      case "openHelp":
        // The current page URL is sent as Referer. The load is restarted by hand because the
        // intercepted load cannot take extra headers, and true drops that original header-less
        // load.
        final Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("Referer", webView.getUrl());
        webView.stopLoading();
        webView.loadUrl(url, extraHeaders);
        return true;
      case "previewGames":
        if (isLoadingPreviewUrl) {
          isLoadingPreviewUrl = false;
          return false;
        }
        return canHandlePreviewOption(url);
      case "openIntent":
        // Parses the intent URI. If it names an installed package, that app is launched; if the
        // package is not installed, its store page opens. An intent without a package does
        // nothing. Parse failures are only printed, and the action still returns true, so the URL
        // never loads in the WebView.
        try {
          final Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
          // perform checks for intents
          final String packageName = intent.getPackage();

          if (packageName != null) {
            if (context.getPackageManager().getLaunchIntentForPackage(packageName) != null) {
              ComponentOpener.openApp(context, packageName);
            } else {
              ComponentOpener.openPlayStore(context, packageName);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        return true;
      case "openMail":
        // The URL itself becomes the data of an ACTION_SENDTO intent.
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
        context.startActivity(intent);
        return true;
      case "openBankID":
        final Intent bankIdIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Restricting the intent to one package makes queryIntentActivities report whether that
        // app can handle the URL; any non-empty result counts as installed.
        bankIdIntent.setPackage("com.bankid.bus");
        boolean isInstalled = context.getPackageManager().queryIntentActivities(bankIdIntent, 0).size() > 0;
        if (isInstalled) {
          context.startActivity(bankIdIntent);
        } else {
          final Uri bankIdUrl = Uri.parse(url);
          // Without the app, the redirect and autostarttoken query values are copied onto a web
          // fallback URL opened in a custom tab. For example, ?redirect=x&autostarttoken=t on the
          // incoming URL yields the fallback base plus ?redirect=x&autostarttoken=t.
          final String redirectUri = bankIdUrl.getQueryParameter("redirect");
          final String autostartToken = bankIdUrl.getQueryParameter("autostarttoken");

          final Uri.Builder builder = Uri.parse("https://app.bankid.com/").buildUpon();
          builder.appendQueryParameter("redirect", redirectUri)
                  .appendQueryParameter("autostarttoken", autostartToken);
          final Uri uri = builder.build();
          try {
            // Passing through java.net.URL only validates the built string; if it is malformed,
            // the exception is printed and nothing opens.
            final URL forwardUrl = new URL(uri.toString());
            openInChromeCustomTab(forwardUrl.toString());
          } catch (MalformedURLException e) {
            e.printStackTrace();
          }
        }
        return true;
      default:
        return false;
    }
  }

  /**
   * Returns false whatever the URL or stored preview number, so previewGames URLs load in the
   * WebView.
   */
  private boolean canHandlePreviewOption(String url) {
    final String previewNumber = sharedPreferences.getString("previewNumber", null);

    if (previewNumber != null && url.contains("bfcdl")) {
    }
    return false;
  }

  /**
   * Flags EvdeDex setup only when the URL has no errorCode and the parameter named by
   * getCustomRedirectUrl equals "true".
   */
  private void handleEvdeDexMessenger(String loginSuccessUrl) {
    final Uri uri = Uri.parse(loginSuccessUrl);
    String openMessenger = uri.getQueryParameter(EvdeDexHandler.INSTANCE.getCustomRedirectUrl());
    final String errorCode = uri.getQueryParameter("errorCode");
    if (Utils.isStringEmpty(errorCode) && Utils.areStringsEqual(openMessenger, "true")) {
      isWaitingForLPSetup = true;
    }
  }

  /**
   * Without a login callback nothing happens, not even the NewLaunch cleanup. With one, the auth
   * screen is finished, the saved launch URL and redirect method are cleared, and login is marked
   * in progress.
   */
  private void closeAuthActivity(boolean resetCounterNeeded) {
    if (mLoginCallback != null) {
      mLoginCallback.finishAuthActivity();
      mNewLaunch.clearNewLaunchUrl();
      mNewLaunch.clearRedirectMethod();
      loginStatus.setLoginInProgress(true);
      if (resetCounterNeeded) preferenceUtils.resetCounter();
    }
  }

  public void setLoginCallback(LoginCallback loginCallback) {
    mLoginCallback = loginCallback;
  }

  public void setPageFinishedLoadingCallback(PageFinishedLoadingCallback callback) {
    mPageFinishedLoadingCallback = callback;
  }

  /**
   * Builds the SSO url that opens the given page with the current session token attached.
   * @param url the page to be opened inside the Chrome Custom tab
   * @return page with the session token as the link, or null if encoding fails
   */
  private String getRedirectUrl(String url) {
    // The SSO base is followed by the URL-encoded page as the return parameter and the session
    // token as the fragment. For example, page "a?b=1" becomes "<base>?return=a%3Fb%3D1#<token>".
    String finalUrl = null;
    try {
      finalUrl = UrlUtils.getBaseUrlForJurisdiction(BuildConfig.SSO_DOMAIN,
              JurisdictionIdentifier.getInstance())
              + "?return="
              + URLEncoder.encode(url, "UTF-8")
              + "#"
              + preferenceUtils.getSessionToken();
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return finalUrl;
  }

  public String getLoadedUrl() {
    return webView.getUrl();
  }

  public void openInChromeCustomTab(String url) {
    CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
    CustomTabsIntent customTabsIntent = intentBuilder.build();
    customTabsIntent.launchUrl(context, Uri.parse(url));
  }

  /* Interfaces */
  public interface LoginCallback {
    /**
     * Implemented by the host to react to PIN outcomes and to close the auth screen; every call in
     * this class is guarded by a null check.
     */
    void invalidPin();

    void deletePin();

    void expiredPin();

    void finishAuthActivity();
  }

  /**
   * Invoked first in every onPageFinished, before any other page-finished handling.
   */
  public interface PageFinishedLoadingCallback {
    void pageFinishedLoading();
  }
}
