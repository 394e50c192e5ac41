package co.fenlero.passenger.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Keeps the app language ("en" or "km") in the default SharedPreferences and applies it to the
 * resources. Until one is chosen, the device language is used.
 */
public class LocaleHelper {

    private static final String LANGUAGE = "language";

    private static LocaleHelper instance;
    private SharedPreferences preferences;

    public static LocaleHelper get() {
        if (instance == null)
            instance = new LocaleHelper();
        return instance;
    }

    /**
     * Called from Application.onCreate, so every screen starts in the stored language. With none
     * stored the device settings stay as they are.
     */
    public void onCreate(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.contains(LANGUAGE))
            updateResources(context, getLanguage());
    }

    /**
     * Stores the language and applies it to the activity and the application. Screens already
     * shown keep their text until they are created again.
     */
    public void setLocale(Activity activity, String language) {
        preferences.edit().putString(LANGUAGE, language).commit();
        updateResources(activity, language);
        updateResources(activity.getApplicationContext(), language);
    }

    /**
     * The position in R.array.languages: 0 for English, 1 for Khmer.
     */
    public int getPositionLanguage() {
        return getLanguage().equals("km") ? 1 : 0;
    }

    private String getLanguage() {
        return preferences.getString(LANGUAGE, Locale.getDefault().getLanguage());
    }

    private void updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        // The default locale also decides the language of the Google web service replies.
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
