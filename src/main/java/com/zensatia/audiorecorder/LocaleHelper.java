package com.zensatia.audiorecorder;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the language chosen in the settings to a screen.
 */
public final class LocaleHelper {
    private LocaleHelper() {
    }

    /**
     * Sets the stored language on the activity's resources, so strings loaded afterwards come in
     * that language; call it before the layout is inflated. The settings store "en" or
     * language_country such as "de_DE" (the country may be empty, "de_"); with nothing stored,
     * AppSettings gives the current locale's language, which changes nothing.
     */
    public static void applyLanguage(Activity activity) {
        String language = AppSettings.getInstance(activity).getLanguage();
        if (language == null || language.isEmpty()) {
            return;
        }
        Locale locale = toLocale(language);
        Resources resources = activity.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * "de_DE" gives de-DE, "de_" and "de" give de.
     */
    static Locale toLocale(String language) {
        int separator = language.indexOf('_');
        if (separator < 0) {
            return new Locale(language);
        }
        return new Locale(language.substring(0, separator), language.substring(separator + 1));
    }
}
