/*
 * Stores app settings, login flags, session data and the chosen environment in the default shared
 * preferences, plus a separate "SSOID" preference file that holds auth options and the
 * invalid-login counter. getInstance creates one instance lazily and reuses it through sInstance.
 * That instance holds the application context and a Gson that turns UserState and XsellData lists
 * into JSON strings. Typed getters and setters sit on a few private helpers, and each helper opens
 * the default preferences again, so this class keeps no copy of the values. The selected
 * Environment is kept both as a stored key string and in mEnvironment; getCurrentDomain reads only
 * the field, and that field feeds the server and domain URL defaults.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import com.valtero.BuildConfig;
import com.valtero.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import domain.jurisdiction.JurisdictionIdentifier;
import domain.jurisdiction.JurisdictionVerifier;
import domain.userState.UserState;
import domain.xsell.XsellData;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import ui.GameWrapperApplication;
import ui.auth.domain.LoginMethods;

/**
 * Utility class for persisting data in the {@link SharedPreferences}
 * This class is using the singleton pattern
 */
public class PreferenceUtils {

    /**
     * The constructor sets this itself, so whichever call constructs first becomes the shared
     * instance.
     */
    private static PreferenceUtils sInstance = null;

    private Context mContext;

    private Gson mGson;

    // shared preference keys

    private static final String PREF_SESSION_TOKEN = "PREF_SESSION_TOKEN";

    private static final String SERVER_URL = "SERVER_URL";

    private static final String DOMAIN_URL = "DOMAIN_URL";

    private static final String PREF_IS_LOGGED_IN = "PREF_IS_LOGGED_IN";

    private static final String ACCOUNT_ID = "ACCOUNT_ID";

    private static final String PREF_KEY_CONFIGURATION_OBJECT = "configuration_object";

    private static final String PREF_KEY_FIRST_LOCATION_DISPLAY = "first_location_display";

    private static final String PREF_KEY_REDIRECT_URL = "redirect_url";

    private static final String PREF_KEY_POLICY_BYPASS = "bypass_policy";

    private static final String PREF_KEY_FIRST_LOGIN = "first_login";

    private static final String PREF_KEY_FIRST_PIN_SETUP = "first_pin_login";

    private static final String PREF_KEY_FIRST_PATTERN_SETUP = "first_pattern_login";

    private static final String PREF_KEY_FIRST_FINGERPRINT_SETUP = "first_fingerprint_login";

    private static final String PREF_KEY_FIRST_OPEN = "first_open";

    private static final String USER_STATE = "user_state";

    private static final String PREF_KEY_XSELL_JURISDICTIONS = "xsell_jurisdictions";

    public enum Environment { PRODUCTION, NXT, GMMASTER, LOCAL }
    /**
     * Mirrors the stored environment key. getCurrentDomain reads this field, not the preference,
     * so it changes only in the constructor or in setEnvironment.
     */
    private Environment mEnvironment;

    private static final String PREF_KEY_ENVIRONMENT = "environment";
    private static final String PREF_KEY_CONTENT_URL = "contentUrlFormat";

    private static final String PREF_KEY_FIRST_LAUNCH_DATE = "firstLaunchDate";
    private static final String PREF_KEY_LAST_TIMESTAMP = "lastTimeStamp";
    private static final String PREF_KEY_SUPPORTED_JURISDICTIONS = "supportedJurisdictions";

    /**
     * sInstance is assigned before getCurrentEnvironment runs. At that point mEnvironment is still
     * null, so the environment comes from the stored key or falls back to PRODUCTION.
     */
    private PreferenceUtils(Context context, Gson gson) {
        mContext = context;
        mGson = gson;
        sInstance = this;
        mEnvironment = getCurrentEnvironment();
    }

    public static PreferenceUtils getInstance() {
        // The first call builds the instance from the application component's context and a
        // default Gson; later calls return that same object.
        return sInstance != null ? sInstance : new PreferenceUtils(GameWrapperApplication.getApplicationComponent().provideContext(), new GsonBuilder().create());
    }

    private SharedPreferences.Editor getPrefsEditor() {
        // Each write takes a fresh editor, so a store call applies or commits only its own key.
        return PreferenceManager.getDefaultSharedPreferences(mContext).edit();
    }

    @Nullable
    private String getString(final String key) {
       return getString(key, null);
    }

    public String getString(final String key, final String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(key, defaultValue);
    }

    public void storeString(final String key, final String value) {
        final SharedPreferences.Editor prefsEditor = getPrefsEditor();
        prefsEditor.putString(key, value);
        // apply writes to disk asynchronously, while the long, boolean and date setters use
        // commit, which blocks until the write finishes.
        prefsEditor.apply();
    }

    private long getLong(final String key) {
        // An unset key reads as 0, so getAccountId returns 0 before any id is stored.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getLong(key, 0);
    }

    private void storeLong(final String key, final long value) {
        final SharedPreferences.Editor prefsEditor = getPrefsEditor();
        prefsEditor.putLong(key, value);
        prefsEditor.commit();
    }

    private boolean getBoolean(final String key) {
        // An unset flag reads as true, so isFirstLaunch, isFirstLogin, isLoggedIn and the other
        // flag getters return true until false is stored under their key.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(key, true);
    }

    private void storeBoolean(final String key, final boolean value) {
        final SharedPreferences.Editor prefsEditor = getPrefsEditor();
        prefsEditor.putBoolean(key, value);
        prefsEditor.commit();
    }

    public Date getDate(String key) {
        long millisToDate = PreferenceManager.getDefaultSharedPreferences(mContext).getLong(key, 0);
        // 0 means no value, so a Date stored at the epoch itself also reads back as null.
        return millisToDate != 0 ? new Date(millisToDate) : null;
    }

    public void storeDate(String key, Date date) {
        // A null date throws NullPointerException here, before anything is written.
        long dateInMillis = date.getTime();
        final SharedPreferences.Editor prefsEditor = getPrefsEditor();
        prefsEditor.putLong(key, dateInMillis);
        prefsEditor.commit();
    }

    public boolean isFirstLaunch() {
        return getBoolean(PREF_KEY_FIRST_OPEN);
    }

    public void storeFirstLaunch(boolean firstLaunch) {
        storeBoolean(PREF_KEY_FIRST_OPEN, firstLaunch);
    }

    public void storeRedirectUrl(String url) {
        storeString(PREF_KEY_REDIRECT_URL, url);
    }

    public String getRedirectUrl() {
        return getString(PREF_KEY_REDIRECT_URL);
    }

    public void storePolicyBypass(boolean isBypassed) {
        storeBoolean(PREF_KEY_POLICY_BYPASS, isBypassed);
    }

    public boolean isPolicyBypass() {
        return getBoolean(PREF_KEY_POLICY_BYPASS);
    }

    public boolean isFirstLogin() {
        return getBoolean(PREF_KEY_FIRST_LOGIN);
    }

    public boolean isAuthOptionEnabled() {
       // The auth flags live in the separate "SSOID" file, not in the default preferences that the
       // other flags use.
       SharedPreferences prefs = mContext.getSharedPreferences("SSOID", Context.MODE_PRIVATE);
       UserState userState = getUserState();
       // When no state is stored, a placeholder UserState is built so the jurisdiction check can
       // still run.
       if (userState == null) {userState = new UserState(false, 0L, "", "", "");}
       LoginMethods loginMethods = LoginMethods.createInstance(new JurisdictionVerifier(userState));
       boolean fingerprint = loginMethods.isFingerprintVisible() && prefs.getBoolean("fingerprintLogin", false);
       boolean pin = loginMethods.isPinVisible() && prefs.getBoolean("pinLogin", false);
       boolean pattern = loginMethods.isPatternVisible() && prefs.getBoolean("patternLogin", false);
       // An option counts only when the jurisdiction shows it and its flag is set. For example, a
       // stored pinLogin of true still gives false for pin when isPinVisible is false.
       return fingerprint || pin || pattern;
    }

    public void storeFirstLogin(boolean firstLogin) {
        storeBoolean(PREF_KEY_FIRST_LOGIN, firstLogin);
    }

    public void storeFirstPinSetup(boolean firstPinSetup) {
        storeBoolean(PREF_KEY_FIRST_PIN_SETUP, firstPinSetup);
    }

    public boolean isFirstPinSetup() {
        return getBoolean(PREF_KEY_FIRST_PIN_SETUP);
    }

    public void storeFirstFingerprintSetup(boolean firstFingerprintSetup) {
        storeBoolean(PREF_KEY_FIRST_FINGERPRINT_SETUP, firstFingerprintSetup);
    }

    public boolean isFirstFingerprintSetup() {
        return getBoolean(PREF_KEY_FIRST_FINGERPRINT_SETUP);
    }

    public void storeFirstPatternSetup(boolean firstPatternSetup) {
        storeBoolean(PREF_KEY_FIRST_PATTERN_SETUP, firstPatternSetup);
    }

    public boolean isFirstPatternSetup() {
        return getBoolean(PREF_KEY_FIRST_PATTERN_SETUP);
    }

    public void storeFirstLocationPermissionDisplay(boolean shown) {
        storeBoolean(PREF_KEY_FIRST_LOCATION_DISPLAY, shown);
    }

    public boolean isFirstLocationPermissionDisplay() {
        return getBoolean(PREF_KEY_FIRST_LOCATION_DISPLAY);
    }

    public void storeCurrentConfiguration(String configuration) {
        storeString(PREF_KEY_CONFIGURATION_OBJECT, configuration);
    }

    public InputStream getCurrentConfiguration() {
        String stringConfig = getString(PREF_KEY_CONFIGURATION_OBJECT);
        // A stored configuration string takes priority; otherwise the bundled raw configuration
        // resource is opened. The string becomes bytes in the platform default charset.
        return stringConfig == null ? mContext.getResources().openRawResource(R.raw.configuration) : new ByteArrayInputStream(stringConfig.getBytes());
    }

    public String getServerUrl(String countryName) {
        String domain = getCurrentDomain();
        String currentUrl = getCurrentServer();
        // A persisted server URL takes priority. Otherwise the build-time server string is
        // formatted with the environment domain and country combined by domainFor. That default is
        // computed even when a stored value exists.
        return getString(SERVER_URL, String.format(currentUrl, JurisdictionIdentifier.domainFor(domain, countryName)));
    }

    public void persistServerUrl(String serverUrl) {
        storeString(SERVER_URL, serverUrl);
    }

    public String getDomainUrl(String countryName) {
        String domain = getCurrentDomain();
        // A persisted domain URL takes priority over the domain built from the current environment
        // and the country.
        return getString(DOMAIN_URL, JurisdictionIdentifier.domainFor(domain, countryName));
    }

    public void persistDomainUrl(String domainUrl) {
        storeString(DOMAIN_URL, domainUrl);
    }

    public void storeAccountId(long accountId) {
        storeLong(ACCOUNT_ID, accountId);
    }

    public long getAccountId() {
        return getLong(ACCOUNT_ID);
    }

    public String getSessionToken() {
        // Reads from the "SSOID" file under the key "SSOID", not from PREF_SESSION_TOKEN, which
        // storeSessionToken and hasSessionTokenChanged use.
        return mContext.getSharedPreferences("SSOID", Context.MODE_PRIVATE).getString("SSOID", null);
    }

    public void storeSessionToken(String sessionToken) {
        storeString(PREF_SESSION_TOKEN, sessionToken);
    }

    public boolean isLoggedIn() {
        return getBoolean(PREF_IS_LOGGED_IN);
    }

    public void storeIsLoggedIn(boolean isLoggedIn) {
        storeBoolean(PREF_IS_LOGGED_IN, isLoggedIn);
    }

    /**
     * Compares the argument with the token last stored under PREF_SESSION_TOKEN and stores it
     * whenever it differs, so a second call with the same token returns false. A null argument
     * clears a stored token and reports a change, or returns false if no token was stored.
     */
    public boolean hasSessionTokenChanged(String sessionToken) {
        if (sessionToken != null) {
            if(!sessionToken.equals(getString(PREF_SESSION_TOKEN, null))) {
                storeSessionToken(sessionToken);
                return true;
            }
            return false;
        }
        if(getString(PREF_SESSION_TOKEN, null) != null) {
            storeSessionToken(null);
            return true;
        }
        return false;
    }

    public void clearAuthOption(){
        SharedPreferences toClear = mContext.getSharedPreferences("SSOID", Context.MODE_PRIVATE);
        // Removes every key in the "SSOID" file, including the auth flags, the token that
        // getSessionToken reads and the invalid-login counter.
        toClear.edit().clear().commit();
    }

    public int getInvalidLoginCounter(){
        SharedPreferences counterStorage = mContext.getSharedPreferences("SSOID", Context.MODE_PRIVATE);
        // Each call decrements and stores the counter, which starts at 3 when unset. A result of 0
        // or less wraps to 2, so successive calls return 2, 1, 2, 1 and so on. After resetCounter
        // stores 3, the next call returns 2 again.
        int counter = counterStorage.getInt("INVALID_LOGIN_COUNTER", 3);
        counter--;
        counter = counter > 0 ? counter : 2;
        counterStorage.edit().putInt("INVALID_LOGIN_COUNTER", counter).commit();
        return counter;
    }

    public void resetCounter(){
        SharedPreferences counterStorage = mContext.getSharedPreferences("SSOID", Context.MODE_PRIVATE);
        counterStorage.edit().putInt("INVALID_LOGIN_COUNTER", 3).commit();
    }

    public void storeUserState(final UserState userState) {
        storeString(USER_STATE, mGson.toJson(userState));
    }

    public UserState getUserState() {
        // Gson returns null for a null string, so this gives null when no state has been stored.
        return mGson.fromJson(getString(USER_STATE), UserState.class);
    }

    public void storeXsellJurisdictions(List<XsellData> xsellJurisdictions) {
        // The TypeToken keeps the XsellData element type, which a plain List class would lose to
        // erasure.
        final String json = mGson.toJson(xsellJurisdictions, new TypeToken<List<XsellData>>() {}.getType());
        storeString(PREF_KEY_XSELL_JURISDICTIONS, json);
    }

    public List<XsellData> getXsellJurisdictions() {
        final String value = getString(PREF_KEY_XSELL_JURISDICTIONS);
        final List<XsellData> xsellData = mGson.fromJson(value, new TypeToken<List<XsellData>>() {}.getType());
        // Missing data comes back as an empty list rather than null, which lets isXSellFromServer
        // call isEmpty directly.
        return (xsellData == null) ? Collections.emptyList() : xsellData;
    }
    //region X-Cross-Sell
    public boolean isXSellFromServer() {
        if (!getXsellJurisdictions().isEmpty()) {
            return true;
        } else {
            return false;
        }
    }
    //endregion

    //region Environments
    public LinkedHashMap getEnvironments() {
        // LinkedHashMap keeps the insertion order below, so callers see the entries in this
        // sequence. The upper-case entries map to true and the lower-case ones map to false.
        LinkedHashMap<String, Boolean> environments = new LinkedHashMap<String, Boolean>();
        environments.put("PREVIEW", true);
        environments.put("preview folder:", false);
        environments.put("ENVIRONMENT", true);
        environments.put("production", false);
        environments.put("nxt", false);
        environments.put("gmmaster", false);
        environments.put("local", false);
        environments.put("JURISDICTION", true);
        environments.put("international", false);
        environments.put("italy", false);
        environments.put("spain", false);
        environments.put("denmark", false);
        environments.put("romania", false);
        environments.put("sweden", false);
        environments.put("COOKIE", true);
        environments.put("cookie:", false);
        return environments;
    }

    public void setEnvironment(Environment environment, String key) {
        // The field changes at once, so getCurrentDomain follows immediately. The key string is
        // stored so getCurrentEnvironment can map it back the next time an instance is built.
        mEnvironment = environment;
        storeString(PREF_KEY_ENVIRONMENT, key);
    }

    public Environment getCurrentEnvironment() {
        String current = getString(PREF_KEY_ENVIRONMENT, null);
        // Matching is exact and lower-case. Both "preview" and "production" map to PRODUCTION, and
        // any other key falls through to the field or to PRODUCTION.
        if (!Utils.isStringEmpty(current)) {
            switch (current) {
                case "preview":
                    return Environment.PRODUCTION;
                case "production":
                    return Environment.PRODUCTION;
                case "nxt":
                    return Environment.NXT;
                case "gmmaster":
                    return Environment.GMMASTER;
                case "local":
                    return Environment.LOCAL;
            }
        }
        if (mEnvironment != null) {
            return mEnvironment;
        }
        return Environment.PRODUCTION;
    }

    public String getCurrentDomain() {
        // Each returned pattern contains a %s placeholder, and the choice depends on the field,
        // not on the stored key.
        if (mEnvironment == Environment.PRODUCTION){
            return "paddypower.%s";
        } else if (mEnvironment == Environment.NXT) {
            return "nxt.%s.paddypower";
        } else if (mEnvironment == Environment.GMMASTER) {
            return "gmmaster.%s.paddypower";
        } else if (mEnvironment == Environment.LOCAL) {
            // The inner pattern is passed as an argument, so its %s is not consumed. The result is
            // the NXT pattern with "local." in front, still holding one placeholder.
            return String.format("local.%s", "nxt.%s.paddypower");
        } else {
            return "paddypower.%s";
        }
    }

    public String getContentUrlFormat() {
        // Unlike the %s patterns, this default uses the named placeholders {subdomain} and
        // {environment}.
        return getString(PREF_KEY_CONTENT_URL, "https://{subdomain}.{environment}/");
    }

    public void setContentUrlFormat(String format) {
        storeString(PREF_KEY_CONTENT_URL, format);
    }

    public String getSupportedJurisdictions() {
        return getString(PREF_KEY_SUPPORTED_JURISDICTIONS, null);
    }

    public void setSupportedJurisdictions(String jurisdictions) {
        storeString(PREF_KEY_SUPPORTED_JURISDICTIONS, jurisdictions);
    }

    public Date firstLaunchDate() {
        // Returns null until a first launch date has been stored.
        return getDate(PREF_KEY_FIRST_LAUNCH_DATE);
    }

    public void setFirstLaunchDate(Date date) {
        storeDate(PREF_KEY_FIRST_LAUNCH_DATE, date);
    }

    public Date lastTimeStamp() {
        // Returns null until a timestamp has been stored.
        return getDate(PREF_KEY_LAST_TIMESTAMP);
    }

    public void setLastTimeStamp(Date date) {
        storeDate(PREF_KEY_LAST_TIMESTAMP, date);
    }

    public String getCurrentServer() {
        // A build-time constant that is the same for every environment; getServerUrl formats it
        // with the domain.
        return BuildConfig.SERVER;
    }
    //endregion
}
