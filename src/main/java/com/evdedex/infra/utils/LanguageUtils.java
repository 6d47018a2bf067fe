/*
 * Builds a language-country tag such as he-IL, filling an empty language or country from the
 * device configuration.
 */
package com.evdedex.infra.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evdedex.infra.Infra;
import com.evdedex.infra.log.LPMobileLog;

import java.util.Locale;

public class LanguageUtils {

    public static final String TAG = "LanguageUtils";

    /**
     * Only a language taken from the device goes through getLanguageCode; a given one is kept, so
     * (iw, IL) returns iw-IL while a device locale iw_IL with both arguments null returns he-IL.
     */
    public static String getLocale(@Nullable String language, @Nullable String country) {
        Context context = Infra.instance.getApplicationContext();

        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        Locale currentLoc = conf.locale;

        if (TextUtils.isEmpty(country)) {
            country = context.getResources().getConfiguration().locale.getCountry();
        }

        if (TextUtils.isEmpty(language)) {
            language = getLanguageCode(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? res.getConfiguration().getLocales().get(0).getLanguage() : res.getConfiguration().locale.getLanguage());
        }

        LPMobileLog.d(TAG, "the language is: " + language + " country: " + country + " \ncurrent: [ country= " + currentLoc.getCountry() + " Language=" + currentLoc.getDisplayCountry()+" ] ");
        return language + "-" + country;
    }

    /**
     * Java's Locale reports Hebrew, Indonesian and Yiddish as iw, in and ji; these become he, id
     * and yi, case-insensitively, and other codes pass unchanged.
     */
    public static String getLanguageCode(String language) {
        if (language.equalsIgnoreCase("iw"))
            return "he";
        else if (language.equalsIgnoreCase("in"))
            return "id";
        else if (language.equalsIgnoreCase("ji"))
            return "yi";
        return language;
    }
}
