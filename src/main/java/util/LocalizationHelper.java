package util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Keeps the language chosen for the app (by the page or by the jurisdiction) and applies it to
 * each screen's resources.
 */
public class LocalizationHelper {

    private static final String SELECTED_LANGUAGE = "Locale.Helper.Selected.Language";

    /**
     * The jurisdiction's language, used until a language has been chosen.
     */
    public static String defaultLanguage = "en";

    public static Context onAttach(Context context) {
        return setLocale(context, getLanguage(context));
    }

    public static String getLanguage(Context context) {
        // defaultLanguage is used only while nothing has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SELECTED_LANGUAGE, defaultLanguage);
    }

    public static Context setLocale(Context context, String language) {
        // An empty or null language falls back to defaultLanguage, and that language is then
        // stored.
        if (Utils.isStringEmpty(language)) {
            language = defaultLanguage;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SELECTED_LANGUAGE, language).apply();

        Locale locale = new Locale(language);
        // This changes the locale for the whole process, which also affects default formatting
        // elsewhere.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // Works on a copy, so the existing resources stay as they are. Only the returned context
        // carries the new locale.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
