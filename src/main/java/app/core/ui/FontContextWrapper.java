package app.core.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Wraps a context in the language kept under "language" in DalvotixPreference ("en" or "id",
 * default "en"); setLanguage stores a new choice and applies it to the context's resources.
 */
public class FontContextWrapper extends ContextWrapper {

    public FontContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context) {
        String language = context.getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE)
                .getString("language", "en");
        applyLocale(context, language);
        return new FontContextWrapper(context);
    }

    public static void setLanguage(Context context, String language) {
        context.getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE)
                .edit().putString("language", language).apply();
        applyLocale(context, language);
    }

    private static void applyLocale(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
