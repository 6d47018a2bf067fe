package util;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import domain.jurisdiction.JurisdictionIdentifier;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import ui.webview.GameWrapperWebView;

/**
 * Reads and writes the web view's cookies. The domain is either a pattern with a %s slot for the
 * jurisdiction's extension or an already resolved domain.
 */
public class CookiesUtils {

    private final String mDomain;
    private final PreferenceUtils mPreferenceUtils;
    private final CookieManager mCookieManager;

    public CookiesUtils(String domain, GameWrapperWebView webView, PreferenceUtils preferenceUtils) {
        mDomain = domain;
        mPreferenceUtils = preferenceUtils;
        mCookieManager = CookieManager.getInstance();
        mCookieManager.setAcceptCookie(true);
        // Lets pages in this web view set and send cookies for domains other than the page's own.
        mCookieManager.setAcceptThirdPartyCookies(webView, true);
    }

    /**
     * A bare domain as url makes a cookie for that domain and all its hosts.
     */
    public void setCookie(String url, String cookie) {
        // A url without "://" counts as a bare domain. For example, "ssoid=x" on a bare domain "d"
        // becomes "ssoid=x; domain=d".
        if (!url.contains("://")) {
            cookie = cookie + "; domain=" + url;
        }
        mCookieManager.setCookie(url, cookie);
        // Writes the cookies to storage at once, so they survive the process being killed.
        mCookieManager.flush();
    }

    public void deleteCookie(String url, String name) {
        // An expiry in the past makes the web view drop the cookie. The url must have the same
        // form, bare domain or full url, as when the cookie was set.
        setCookie(url, name + "=; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
    }

    /**
     * @return the cookie's value for that url, or null when it has none
     */
    public String getCookie(String name, String url) {
        // A null url, or a url with no cookies, gives null.
        String cookies = url == null ? null : mCookieManager.getCookie(url);
        if (cookies == null) {
            return null;
        }
        for (String cookie : cookies.split(";")) {
            // The limit of 2 keeps any '=' inside the value: "t=a=b" gives "a=b".
            String[] pair = cookie.trim().split("=", 2);
            if (pair[0].equals(name)) {
                // A cookie written as just its name gives "", not null.
                return pair.length > 1 ? pair[1] : "";
            }
        }
        return null;
    }

    /**
     * The cookie's value on the current jurisdiction's domain.
     */
    public String getCookie(String name) {
        return getCookie(name, domainUrl());
    }

    public void clearAllCookies(ValueCallback<Boolean> callback) {
        mCookieManager.removeAllCookies(callback);
        mCookieManager.flush();
    }

    /**
     * The cookies every page load needs: the wrapper markers on the content url, the stored
     * session and the debug cookie entered in the debug drawer.
     */
    public void setInitialCookies(Context context) {
        String contentUrl = Configuration.Companion.getContentUrl();
        if (contentUrl != null) {
            // The wrapper markers are set only once the content url is known.
            setCookie(contentUrl, "wrapper=Android;");
            setCookie(contentUrl, "car=y;");
        }
        String sessionToken = mPreferenceUtils.getSessionToken();
        if (isValid(sessionToken)) {
            setCookie(domainUrl(), "ssoid=" + sessionToken);
        }
        String debugCookie = context.getSharedPreferences(Constants.ADD_DEBUG_COOKIE, Context.MODE_PRIVATE)
                .getString(Constants.ADD_DEBUG_COOKIE_KEY, null);
        if (isValid(debugCookie)) {
            setCookie(domainUrl(), debugCookie);
        }
    }

    public boolean isValid(String value) {
        // The text "null" in any case, with surrounding spaces, counts as no value, just like null
        // or empty.
        return !Utils.isStringEmpty(value) && !"null".equalsIgnoreCase(value.trim());
    }

    /**
     * @return the date the given number of days from now, in the cookie "expires" form
     */
    public String getExpireDate(int days) {
        // For example, days = 30 gives the moment 30 days from now. A negative number gives a past
        // date, which expires the cookie.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.add(Calendar.DAY_OF_YEAR, days);
        // Locale.US keeps day and month names in English even after LocalizationHelper changes the
        // default locale. An example result is "Thu, 01 Jan 1970 00:00:00 GMT".
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(calendar.getTime());
    }

    private String domainUrl() {
        return JurisdictionIdentifier.domainFor(mDomain, JurisdictionIdentifier.jurisdiction());
    }
}
