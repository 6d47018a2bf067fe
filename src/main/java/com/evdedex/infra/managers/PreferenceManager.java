/*
 * Keeps SDK values in one private SharedPreferences file, prefixing each key with the brand so
 * several brands can hold the same key. getInstance gives the process-wide instance. init must be
 * called with a context before any getter, setter or remove, since until then there is no
 * preferences object. Every write uses apply, which updates memory at once and saves to disk in
 * the background.
 */
package com.evdedex.infra.managers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored values, each kept per brand.
 */
public class PreferenceManager {

    private static final String PREFERENCES_NAME = "evdedex_sdk_preferences";
    private static PreferenceManager sInstance;

    private SharedPreferences mPreferences;

    /**
     * synchronized so concurrent first calls create only one instance.
     */
    public static synchronized PreferenceManager getInstance() {
        if (sInstance == null) {
            sInstance = new PreferenceManager();
        }
        return sInstance;
    }

    public void init(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Example: key "token" for brand "123" is stored as "123_token"; a null brandId gives
     * "null_token".
     */
    private static String brandKey(String key, String brandId) {
        return brandId + "_" + key;
    }

    public String getStringValue(String key, String brandId, String defaultValue) {
        return mPreferences.getString(brandKey(key, brandId), defaultValue);
    }

    public void setStringValue(String key, String brandId, String value) {
        mPreferences.edit().putString(brandKey(key, brandId), value).apply();
    }

    /**
     * Reading a key that was stored as another type throws ClassCastException, as
     * SharedPreferences does.
     */
    public long getLongValue(String key, String brandId, long defaultValue) {
        return mPreferences.getLong(brandKey(key, brandId), defaultValue);
    }

    public void setLongValue(String key, String brandId, long value) {
        mPreferences.edit().putLong(brandKey(key, brandId), value).apply();
    }

    public boolean getBooleanValue(String key, String brandId, boolean defaultValue) {
        return mPreferences.getBoolean(brandKey(key, brandId), defaultValue);
    }

    public void setBooleanValue(String key, String brandId, boolean value) {
        mPreferences.edit().putBoolean(brandKey(key, brandId), value).apply();
    }

    public void remove(String key, String brandId) {
        mPreferences.edit().remove(brandKey(key, brandId)).apply();
    }
}
