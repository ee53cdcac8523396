package no.melnebex.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LanguageUtil {

    /**
     * Makes lang ("en", "no", ...) the locale of the JVM and of the context's (and the
     * application's) resources, so strings loaded afterwards come in that language.
     */
    public static void setDefaultLocale(Context ctx, String lang) {
        if (lang == null || lang.length() == 0) {
            lang = AppConfiguration.DEFAULT_LANG;
        }
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        update(ctx.getResources(), locale);
        Context app = ctx.getApplicationContext();
        if (app != null && app.getResources() != ctx.getResources()) {
            update(app.getResources(), locale);
        }
    }

    @SuppressWarnings("deprecation")
    private static void update(Resources res, Locale locale) {
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
