package no.melnebex.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and cached server data, kept in one SharedPreferences file. Values are
 * visible to every helper as soon as they are put; commit() writes them to disk.
 */
public class SharedPreferencesHelper {

    public static final String PREFS_NAME = "hseq_preferences";

    public static final String LANGUAGE = "language";
    public static final String LOGIN = "login";
    public static final String EMAILS_JSON = "emails_json";
    /** First name. */
    public static final String SETTING1 = "setting1";
    /** Last name. */
    public static final String SETTING2 = "setting2";
    /** Company. */
    public static final String SETTING3 = "setting3";
    /** Report address(es), ';'-separated. */
    public static final String SETTING4 = "setting4";
    /** Default location option id (template column t2). */
    public static final String SETTING9 = "setting9";
    public static final String PREFERENCE_YOUR_EMAIL = "preference_your_email";
    /** setting_id of the default receiver. */
    public static final String PREFERENCE_RECEIVER = "preference_receiver";
    /** Image slot flags; callers append the form number. */
    public static final String PIC_PATH1 = "pic_path1_";
    public static final String PIC_PATH2 = "pic_path2_";
    public static final String PIC_PATH3 = "pic_path3_";

    /** Keys stored per form (suffixed with the form number). */
    private static final String[] FORM_KEYS = {PIC_PATH1, PIC_PATH2, PIC_PATH3};

    private final SharedPreferences prefs;

    public SharedPreferencesHelper(Context ctx) {
        prefs = ctx.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The stored text, or "" when the key is unset. */
    public String getValue(String key) {
        String value = prefs.getString(key, "");
        return value != null ? value : "";
    }

    public void putValue(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean commit() {
        return prefs.edit().commit();
    }

    /** True once the user's name has been filled in the settings. */
    public boolean alreadySetup() {
        return getValue(SETTING1).trim().length() > 0 && getValue(SETTING2).trim().length() > 0;
    }

    /** Drops the values stored for one form (its image slot flags). */
    public void removeAll(int form) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : FORM_KEYS) {
            editor.remove(key + form);
        }
        editor.apply();
    }
}
