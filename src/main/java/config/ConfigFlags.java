package config;

import android.content.Context;

/**
 * Flags of the running build.
 */
public abstract class ConfigFlags {

    /**
     * True when the app runs as an instant app.
     */
    public static boolean isInstantApp(Context context) {
        return context.getPackageManager().isInstantApp();
    }

    public static boolean isEnabled(Context context) {
        return isInstantApp(context);
    }
}
