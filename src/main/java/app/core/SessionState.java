/*
 * Keeps login state in static fields for the whole process. An empty sessionToken means logged
 * out, and an account counts as full unless the casual-account preference is true.
 */
package app.core;

import android.content.Context;

import com.obratra.android.io.Response.LoginResponse;

public abstract class SessionState {
    public static LoginResponse loginResponse;
    public static String sessionToken = "";
    public static String customerName = "";
    public static String customerCode = "";

    public static boolean hasFullAccount(Context context) {
        return !Prefs.getBooleanPreference(context, "PREFERENCE_CASUAL_ACCOUNT", Boolean.FALSE);
    }

    public static boolean isLoggedIn() {
        return !sessionToken.equals("");
    }

}
