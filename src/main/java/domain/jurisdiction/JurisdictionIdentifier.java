package domain.jurisdiction;

import android.content.Context;
import android.content.SharedPreferences;

import ui.GameWrapperApplication;

import util.Configuration;
import util.LocalizationHelper;
import util.Log;
import util.Utils;

public class JurisdictionIdentifier {

    private static final String KEY_JURISDICTION_PREFS = "pref_jurisdiction";
    private static final String KEY_JURISDICTION = "key_jurisdiction";

    private static final String DENMARK = "denmark";

    public static final String SPAIN = "spain";
    public static final String ITALY = "italy";
    public static final String ROMANIA = "romania";
    public static final String SWEDEN = "sweden";
    public static final String INTERNATIONAL = "international";
    private String mCountryCode = "";

    private static JurisdictionIdentifier sInstance;

    private final SharedPreferences mPreferences = GameWrapperApplication.getApplicationComponent().provideContext().getSharedPreferences(KEY_JURISDICTION_PREFS, Context.MODE_PRIVATE);

    public static JurisdictionIdentifier getInstance() {
        if (sInstance == null) {
            sInstance = new JurisdictionIdentifier();
        }
        return sInstance;
    }

    private JurisdictionIdentifier() {}

    /**
     * Simple method that returns a simple jurisdiction based on country
     * @param countryCode two-char country code
     * @return {@link #SPAIN}, {@link #ITALY}, {@link #ROMANIA}, {@link #SWEDEN}, {@link #DENMARK}
     * {@link #INTERNATIONAL}
     */
    private String jurisdictionOf(String countryCode) {
        String result;

        // A null code would throw here; callers guard against an empty code. This mapping also
        // sets the default language as a side effect, so calling it changes the global
        // localization state.
        switch (countryCode) {
            case "ES": {
                result = SPAIN;
                LocalizationHelper.defaultLanguage = "es";
                break;
            }
            case "IT": {
                result = ITALY;
                LocalizationHelper.defaultLanguage = "it";
                break;
            }
            case "RO": {
                result = ROMANIA;
                LocalizationHelper.defaultLanguage = "ro";
                break;
            }
            case "SE": {
                result = SWEDEN;
                LocalizationHelper.defaultLanguage = "sv";
                break;
            }
            case "DK": {
                result = DENMARK;
                LocalizationHelper.defaultLanguage = "da";
                break;
            }
            default: {
                result = INTERNATIONAL;
                LocalizationHelper.defaultLanguage = "en";
                break;
            }
        }

        return result;
    }

    /**
     * If a country code is set, the jurisdiction is derived from it and checked against the supported jurisdictions.
     * If the jurisdiction differs from the stored one, the new jurisdiction is saved.
     * @return Current jurisdiction
     */
    public String checkSupportedJurisdiction(Context context, GeolocationCallback geolocationCallback){
        String currentJurisdiction = getJurisdiction();
        // The stored jurisdiction is used unless a geofencing country code has been set.
        if (mCountryCode != null && mCountryCode.length() > 0)
            currentJurisdiction = jurisdictionOf(mCountryCode);

        // An unsupported jurisdiction falls back to international, and the language is reset
        // because jurisdictionOf may already have changed it.
        if(Configuration.Companion.getSupportedJurisdictionArray() != null && !Configuration.Companion.getSupportedJurisdictionArray().contains(currentJurisdiction))
        {
            currentJurisdiction = INTERNATIONAL;
            LocalizationHelper.defaultLanguage = "en";
        }

        // Market builds never persist a change; they only return the computed jurisdiction.
        if(getJurisdiction() != null && !getJurisdiction().equalsIgnoreCase(currentJurisdiction)  && !Utils.isMarketVersion(context)){
            save(currentJurisdiction, geolocationCallback);
        }

        return currentJurisdiction;
    }

    /**
     * Saves jurisdiction into {@link SharedPreferences} for later reference
     * @param jurisdiction the jurisdiction to save
     */
    public void save(String jurisdiction, GeolocationCallback geolocationCallback) {
        String oldJurisdiction = getJurisdiction();
        mPreferences.edit().putString(KEY_JURISDICTION, jurisdiction).apply();
        // The old value comes from preferences and is never null because international is its
        // default, so the callback fires only on a real change, compared without regard to case.
        if( !oldJurisdiction.equalsIgnoreCase(jurisdiction)){
            if( geolocationCallback != null)
                geolocationCallback.onGeolocationChanged();
        }

        Log.d(mPreferences.getAll().toString());
    }

    /**
     * @return The jurisdiction for the current instance of this app
     */
    public String getJurisdiction() {
        // The value defaults to international when nothing has been saved yet.
        return mPreferences.getString(KEY_JURISDICTION, INTERNATIONAL);
    }

    /**
     * Converts a jurisdiction to a domain name.
     * @param format formatted protocol and domain without extension, with a %s placeholder for the extension
     * @return formatted protocol and domain with complete extension
     */
    public static String domainFor(String format, String jurisdiction) {
        // Denmark, international and unknown values all resolve to "com"; for example, "%s" with
        // "spain" gives "es".
        if (jurisdiction == null) {
            return String.format(format, "com");
        }

        if (jurisdiction.equalsIgnoreCase(JurisdictionIdentifier.SPAIN))
            return String.format(format, "es");

        if (jurisdiction.equalsIgnoreCase(JurisdictionIdentifier.ITALY))
            return String.format(format, "it");

        if (jurisdiction.equalsIgnoreCase(JurisdictionIdentifier.ROMANIA))
            return String.format(format, "ro");

        if (jurisdiction.equalsIgnoreCase(JurisdictionIdentifier.SWEDEN))
            return String.format(format, "se");

        return String.format(format, "com");
    }

    /**
     * @return The jurisdiction for the current instance of this app
     */
    public static String jurisdiction() {
        return JurisdictionIdentifier.getInstance().getJurisdiction();
    }

    /**
     * Sets the geofencing country code, if one is returned by the geofencing service.
     * @param countryCode Country code returned by the geofencing service
     */
    public void setGeofencingCountryCode(String countryCode){
        mCountryCode = countryCode;
    }

    public String getGeofencingCountryCode(){
        return mCountryCode;
    }

}
