/*
 * Wraps the default SharedPreferences with typed get and put helpers and builds settings on them:
 * theme and default view stored as enum names, the UI language, a favourite-location list and a
 * biometric flag. The getters write the default back whenever the read value equals it or the
 * stored value has another type, so a key is present after its first read. Language lives in two
 * places: the "LANGUAGE" string key, used below API 33 and by the migration helpers, and the
 * AppCompat application locales, which getLanguage reads on API 33 and up.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import com.obratra.android.R;
import com.obratra.android.objects.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public abstract class Prefs {

    public static final String PREFERENCE_LOGIN_TOKEN = "PREFERENCE_LOGIN_TOKEN";
    public static final String PREFERENCE_RATING_CHECK_DATE = "PREFERENCE_RATING_CHECK_DATE";
    public static final String PREFERENCE_RATING_CHECK_COUNT = "PREFERENCE_RATING_CHECK_COUNT";

    public static final String PREFERENCE_DEFAULT_THEME = "PREFERENCE_DEFAULT_THEME";
    public static final String PREFERENCE_DEFAULT_VIEW = "PREFERENCE_DEFAULT_VIEW";
    public static final String PREFERENCE_FAVOURITE_LOCATIONS = "PREFERENCE_FAVOURITE_LOCATIONS";
    public static final String PREFERENCE_LANGUAGE_CONVERTED = "PREFERENCE_LANGUAGE_CONVERTED";
    public static final String PREFERENCE_BIOMETRIC_CHECK = "PREFERENCE_BIOMETRIC_CHECK";

    /**
     * Screens offered as the start view, each with its label string resource. Values are stored by
     * constant name, so renaming a constant orphans saved values.
     */
    public enum DefaultView {

        PayDisplay(R.string.pref_list_displayed_default_values_paydisplay),
        Permit(R.string.pref_list_displayed_default_values_permit);

        private final int labelResId;

        DefaultView(int labelResId) {
            this.labelResId = labelResId;
        }

        public int getLabelResId() {
            return labelResId;
        }
    }

    /**
     * Selectable UI languages. code is the language tag passed to AppCompat and stored under
     * "LANGUAGE", and displayName is the language's own name. Default has an empty code, meaning
     * no app-specific locale.
     */
    public enum Language {
        Default("", "Device Default"),
        Bulgarian("bg", "български"),
        Welsh("cy", "Cymraeg"),
        German("de", "Deutsch"),
        English("en", "English"),
        Spanish("es", "Español"),
        French("fr", "Français"),
        Italian("it", "Italiano"),
        Malay("ms", "Melayu"),
        Polish("pl", "Polski"),
        Portugese("pt", "Português"),
        Romanian("ro", "Română"),
        Russian("ru", "Русский"),
        Korean("ko", "한국어"),
        Chinese("zh", "简体中文");

        private final String code;
        private final String displayName;

        Language(String code, String displayName) {
            this.code = code;
            this.displayName = displayName;
        }

        public String getCode() {
            return code;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Theme choices, each pairing a label resource with the AppCompatDelegate night-mode constant
     * it stands for.
     */
    public enum Theme {
        OSDefault(R.string.pref_list_displayed_default_values_default, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM),
        Light(R.string.pref_list_displayed_default_values_light, AppCompatDelegate.MODE_NIGHT_NO),
        Dark(R.string.pref_list_displayed_default_values_dark, AppCompatDelegate.MODE_NIGHT_YES);

        private final int labelResId;
        private final int modeValue;

        Theme(int labelResId, int modeValue) {
            this.labelResId = labelResId;
            this.modeValue = modeValue;
        }

        public int getLabelResId() {
            return labelResId;
        }

        public int getModeValue() {
            return modeValue;
        }
    }

    /**
     * Returns the stored int, or defaultValue when the key is missing or holds another type. In
     * both cases, and when the stored value simply equals defaultValue, the default is written
     * back with apply().
     */
    public static int getIntPreference(Context context, String key, int defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs == null) return defaultValue;
        int result;
        try {
            result = prefs.getInt(key, defaultValue);
        } catch (Exception e) {
            result = defaultValue;
            putIntPreference(context, key, defaultValue);
        }
        if (result == defaultValue) {
            putIntPreference(context, key, result);
        }
        return result;
    }

    /**
     * Same read-and-write-back pattern as getIntPreference. defaultValue must be non-null, since
     * it is unboxed for getBoolean and compared with equals.
     */
    public static Boolean getBooleanPreference(Context context, String key, Boolean defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs == null) return defaultValue;
        Boolean result;
        try {
            result = prefs.getBoolean(key, defaultValue);
        } catch (Exception e) {
            result = defaultValue;
            putBooleanPreference(context, key, defaultValue);
        }
        if (result.equals(defaultValue)) {
            putBooleanPreference(context, key, result);
        }
        return result;
    }

    /**
     * Same pattern for strings. defaultValue must be non-null, because result.equals is called on
     * it when the key is absent.
     */
    public static String getStringPreference(Context context, String key, String defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs == null) return defaultValue;
        String result;
        try {
            result = prefs.getString(key, defaultValue);
        } catch (Exception e) {
            result = defaultValue;
            putStringPreference(context, key, defaultValue);
        }
        if (result.equals(defaultValue)) {
            putStringPreference(context, key, result);
        }
        return result;
    }

    /**
     * apply() updates the in-memory map at once and writes to disk asynchronously, so a following
     * get sees the new value.
     */
    public static void putIntPreference(Context context, String key, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(key, value);
        edit.apply();
    }

    public static void putBooleanPreference(Context context, String key, Boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, value);
        edit.apply();
    }

    public static void putStringPreference(Context context, String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        edit.apply();
    }

    /**
     * Reports the night mode of the current configuration, so it returns only Dark or Light, never
     * OSDefault.
     */
    public static Theme getSystemTheme(Context context) {
        boolean darkMode = (context.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        return darkMode ? Theme.Dark : Theme.Light;
    }

    /**
     * Matches the stored enum name exactly. A missing or unknown name falls back to OSDefault, and
     * a missing key gets "" written by getStringPreference.
     */
    public static Theme getDefaultTheme(Context context) {
        Theme theme = Theme.OSDefault;
        String defaultTheme = Prefs.getStringPreference(context, PREFERENCE_DEFAULT_THEME, "");
        for (Theme th : Theme.values()) {
            if (th.name().equals(defaultTheme)) {
                theme = th;
                break;
            }
        }
        return theme;
    }

    public static void setDefaultTheme(Context context, Theme theme) {
        Prefs.putStringPreference(context, PREFERENCE_DEFAULT_THEME, theme.name());
    }

    /**
     * Same lookup as getDefaultTheme, falling back to PayDisplay.
     */
    public static DefaultView getDefaultView(Context context) {
        DefaultView dv = DefaultView.PayDisplay;
        String defaultView = Prefs.getStringPreference(context, PREFERENCE_DEFAULT_VIEW, "");
        for (DefaultView v : DefaultView.values()) {
            if (v.name().equals(defaultView)) {
                dv = v;
                break;
            }
        }
        return dv;
    }

    public static void setDefaultView(Context context, DefaultView view) {
        Prefs.putStringPreference(context, PREFERENCE_DEFAULT_VIEW, view.name());
    }

    /**
     * A code that equals a constant's code wins at once. Otherwise the last constant matching the
     * default_language resource is used, and failing that, English. Examples: locale zh-CN gives
     * code zh and returns Chinese; code ja with default_language en returns English; an empty code
     * matches Default first.
     */
    public static Language getLanguage(Context context) {
        if (context == null) {
            return Language.English;
        }
        String languageCode = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            languageCode = Prefs.getStringPreference(context, "LANGUAGE", "");
        } else {
            // On API 33 and up the locale comes from AppCompat's per-app locale list. Only the
            // language part of its first entry is compared, so any region is ignored.
            LocaleListCompat locales = AppCompatDelegate.getApplicationLocales();
            if (!locales.isEmpty()) {
                Locale locale = locales.get(0);
                if (locale != null) {
                    languageCode = locale.getLanguage();
                }
            }
        }
        Language language = null;
        String defaultCode = context.getString(R.string.default_language);
        try {
            for (Language l : Language.values()) {
                if (l.getCode().equals(languageCode)) {
                    language = l;
                    break;
                }
                if (l.getCode().equals(defaultCode)) {
                    language = l;
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
        if (language == null) {
            language = Language.English;
        }
        return language;
    }

    /**
     * One-time migration of the "LANGUAGE" value into AppCompat's application locales. The
     * converted flag is set even when nothing was stored, so this never runs twice.
     */
    public static void applyLanguageOnce(Context context) {
        if (getBooleanPreference(context, PREFERENCE_LANGUAGE_CONVERTED, false)) {
            return;
        }
        String langCode = getStringPreference(context, "LANGUAGE", "");
        if (!langCode.isEmpty()) {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(langCode));
        }
        putBooleanPreference(context, PREFERENCE_LANGUAGE_CONVERTED, true);
    }

    /**
     * Re-applies the stored code. An empty code gives an empty locale list, which makes AppCompat
     * follow the system locales.
     */
    public static void applyLanguage(Context context) {
        String langCode = getStringPreference(context, "LANGUAGE", "");
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(langCode));
    }

    /**
     * Persists the code and applies it immediately; choosing Default stores and applies an empty
     * code.
     */
    public static void setLanguage(Context context, Language language) {
        String languageCode = language.getCode();
        Prefs.putStringPreference(context, "LANGUAGE", languageCode);
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(languageCode));
    }

    /**
     * Favourites are kept as comma-separated location IDs, newest first. An absent ID is prepended
     * and stray edge commas are trimmed, while an ID already present leaves the string unchanged.
     * Example: "" plus ID 12 becomes "12," then "12"; "5,7" plus 12 becomes "12,5,7".
     */
    public static void addFavourite(Context context, Location location) {
        String locationCode = Integer.toString(location.locationID);
        String newFavs = Prefs.getStringPreference(context, Prefs.PREFERENCE_FAVOURITE_LOCATIONS, "");
        List<String> favCodes = new ArrayList<>(Arrays.asList(newFavs.split(",")));
        if (!favCodes.contains(locationCode)) {
            favCodes.add(String.format("%s", locationCode));
            newFavs = String.format("%s,", locationCode).concat(newFavs);
        }
        if (newFavs.startsWith(",")) newFavs = newFavs.substring(1);
        if (newFavs.endsWith(",")) newFavs = newFavs.substring(0, (newFavs.length() - 1));
        Prefs.putStringPreference(context, PREFERENCE_FAVOURITE_LOCATIONS, newFavs);
    }

    public static void removeFavourite(Context context, Location location) {
        String locationCode = Integer.toString(location.locationID);
        String newFavs = Prefs.getStringPreference(context, Prefs.PREFERENCE_FAVOURITE_LOCATIONS, "");
        List<String> favCodes = new ArrayList<>(Arrays.asList(newFavs.split(",")));
        // List.remove(Object) drops only the first matching token. Empty tokens, such as the one
        // that "" splits into, are skipped when rebuilding. Example: "12,5,7" minus 5 becomes
        // "12,7," then "12,7".
        favCodes.remove(locationCode);
        newFavs = "";
        for (String favCode : favCodes) {
            if (favCode.equals("")) continue;
            newFavs = newFavs.concat(String.format("%s,", favCode));
        }
        if (newFavs.startsWith(",")) newFavs = newFavs.substring(1);
        if (newFavs.endsWith(",")) newFavs = newFavs.substring(0, (newFavs.length() - 1));
        Prefs.putStringPreference(context, PREFERENCE_FAVOURITE_LOCATIONS, newFavs);
    }

    public static boolean isFavourite(Context context, Location location) {
        String locationCode = Integer.toString(location.locationID);
        String newFavs = Prefs.getStringPreference(context, PREFERENCE_FAVOURITE_LOCATIONS, "");
        List<String> favCodes = new ArrayList<>(Arrays.asList(newFavs.split(",")));
        // Compares whole tokens, so ID 1 does not match a stored 12.
        for (String favCode : favCodes) {
            if (favCode.equals(locationCode)) return true;
        }
        return false;
    }

    /**
     * Off until the preference is set; reading it stores false if the key is absent.
     */
    public static boolean isBiometricEnabled(Context context) {
        return Prefs.getBooleanPreference(context, Prefs.PREFERENCE_BIOMETRIC_CHECK, false);
    }
}
