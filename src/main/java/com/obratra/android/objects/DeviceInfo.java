/*
 * Gathers app and device details from a Context into package-private fields, and toString
 * serialises those fields to JSON with the Gson instance from ApiClient. Each field starts at a
 * default that the constructor overwrites where it can, so a null context leaves every default in
 * place. Screen size is read only when the context is an Activity.
 */
package com.obratra.android.objects;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import app.core.Prefs;
import app.data.ApiClient;

import java.util.Locale;
import java.util.TimeZone;

public class DeviceInfo {
    String applicationType = "APP";
    String applicationVersion = "0";
    final String deviceType = "ANDROID";
    String OSVersion = "0";
    String cultureCode = "";
    String deviceID = "";
    int timeZoneOffset = 0;
    int screenWidth = 0;
    int screenHeight = 0;

    /**
     * Each flavour pairs a one-letter code, used as a version prefix, with a display name.
     */
    public enum Flavour {
        STANDARD('M', "Standard"),
        NORFOLK('P', "Norfolk");

        private final char code;
        private final String name;

        Flavour(char code, String name) {
            this.code = code;
            this.name = name;
        }
        public char getCode() {
            return this.code;
        }
        public String getName() {
            return this.name;
        }
    }

    public DeviceInfo(Context context) {
        if (context != null) {

            // Any exception here is swallowed, and applicationType stays "APP".
            try {
                if (context.getPackageManager().isInstantApp()) {
                    this.applicationType = "INSTANTAPP";
                }
            }
            catch (Exception ex) {
                ex.getMessage();
            }

            PackageManager manager = context.getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                // Char plus String concatenates, so the prefix 'P' with version name 3.2 gives
                // "P3.2"; if the package lookup fails the version stays "0".
                applicationVersion = getFlavourPrefix() + info.versionName;
            } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                nameNotFoundException.getMessage();
            }

            OSVersion = Build.VERSION.RELEASE;

            // An explicit in-app language wins; the Default setting falls back to the system
            // locale's language code.
            Prefs.Language appLang = Prefs.getLanguage(context);
            if (appLang == Prefs.Language.Default) {
                cultureCode = Locale.getDefault().getLanguage();
            } else {
                cultureCode = appLang.getCode();
            }

            deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            // getOffset gives milliseconds ahead of UTC at this instant, including daylight
            // saving; converting to minutes and flipping the sign turns UTC+1 into 3600000 ms,
            // then 60 minutes, stored as -60.
            int offset = TimeZone.getDefault().getOffset(new java.util.Date().getTime());
            offset = offset / 1000 / 60;
            if (offset != 0) {
                timeZoneOffset = -offset;
            }

            if (context instanceof Activity) {
                Activity activity = (Activity) context;

                // Uses the default display's metrics in pixels; for a non-Activity context both
                // sizes stay 0.
                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                screenHeight = metrics.heightPixels;
                screenWidth = metrics.widthPixels;
            }
        }
    }


    /**
     * Returns the first, highest-priority locale of the current resource configuration.
     */
    public static Locale getApplicationLocale(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        return configuration.getLocales().get(0);
    }

    private static char getFlavourPrefix() {
        char prefix = Flavour.STANDARD.getCode();
        if ("Norfolk".equals(Flavour.NORFOLK.getName())) {
            prefix = Flavour.NORFOLK.getCode();
        }
        return prefix;
    }

    @Override
    public String toString() {
        return ApiClient.createGson().toJson(this);
    }

}
