package ui.security.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import domain.jurisdiction.JurisdictionIdentifier;

/**
 * Remembers, while the native login screen is open, where the web login page would have sent the
 * user afterwards (its "url" parameter) and how ("redirectMethod"), so the PIN login can post the
 * same.
 */
public class NewLaunch {

    private static final String PREFS_NAME = "NEW_LAUNCH";
    private static final String KEY_NEW_LAUNCH_URL = "newLaunchUrl";
    private static final String KEY_REDIRECT_METHOD = "redirectMethod";
    private static final String PARAM_URL = "url";
    private static final String PARAM_REDIRECT_METHOD = "redirectMethod";

    private final SharedPreferences mPreferences;

    public NewLaunch(Context context) {
        // All values live in a private prefs file of their own, "NEW_LAUNCH".
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Keeps the page the login url returns to; a login url without one clears the kept page.
     */
    public void saveNewStart(String loginUrl) {
        store(KEY_NEW_LAUNCH_URL, queryParameter(loginUrl, PARAM_URL));
    }

    public void saveRedirectMethod(String loginUrl) {
        store(KEY_REDIRECT_METHOD, queryParameter(loginUrl, PARAM_REDIRECT_METHOD));
    }

    /**
     * The kept page when it is on the content server, else the content server's start page.
     *
     * @param serverPattern content server with a %s for the domain, e.g. "https://vegas.%s/"
     * @param domainPattern domain with a %s for the jurisdiction's extension
     */
    public String getStartedGame(String serverPattern, String domainPattern) {
        // Resolved again on every call, so the result follows the jurisdiction that is current at
        // that moment.
        final String server = String.format(serverPattern,
                JurisdictionIdentifier.domainFor(domainPattern, JurisdictionIdentifier.jurisdiction()));
        // This is null when nothing was kept, or after clearNewLaunchUrl or an empty save.
        final String started = mPreferences.getString(KEY_NEW_LAUNCH_URL, null);
        // A kept page is used only when it begins with the resolved server text. Any other page
        // falls back to the server's start page.
        if (started != null && started.startsWith(server)) {
            return started;
        }
        return server;
    }

    /**
     * @return the kept redirect method, or "" when the login url had none
     */
    public String getRedirectMethod() {
        return mPreferences.getString(KEY_REDIRECT_METHOD, "");
    }

    public void clearNewLaunchUrl() {
        mPreferences.edit().remove(KEY_NEW_LAUNCH_URL).apply();
    }

    public void clearRedirectMethod() {
        mPreferences.edit().remove(KEY_REDIRECT_METHOD).apply();
    }

    private void store(String key, String value) {
        // Null and empty values both remove the key, so readers get their default value rather
        // than an empty text.
        if (value == null || value.isEmpty()) {
            mPreferences.edit().remove(key).apply();
        } else {
            mPreferences.edit().putString(key, value).apply();
        }
    }

    private static String queryParameter(String url, String name) {
        if (url == null) {
            return null;
        }
        final Uri uri = Uri.parse(url);
        // Opaque uris such as "mailto:x" would make getQueryParameter throw, so they count as
        // having no parameter.
        return uri.isHierarchical() ? uri.getQueryParameter(name) : null;
    }
}
