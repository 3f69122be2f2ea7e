/*
 * Restores a saved session: reads the stored login token into SessionState and, if one exists,
 * asks ApiClient to log in, then routes the NavigationController by the outcome. Success calls
 * onLoggedIn. An unparsable response or a network error shows a retry dialog. Any other result
 * logs out and shows a failure dialog whose action opens the login screen.
 * SessionState.sessionToken and SessionState.loginResponse are overwritten on each check.
 */
package app.core;

import app.data.ApiClient;
import app.dialogs.RetryDialog;

import android.app.Activity;

import com.obratra.android.R;
import com.obratra.android.io.Response.LoginResponse;

import callback.NavigationController;

public abstract class LoginFlow {

    static void promptRetry(Activity activity, NavigationController navigator) {
        showRetryDialog(activity, navigator);
    }

    static void promptFailure(Activity activity, NavigationController navigator) {
        showFailureDialog(activity, navigator);
    }

    public static void checkLogin(Activity activity, NavigationController navigator) {
        if (navigator == null || activity == null) return;
        // getStringPreference also writes the empty default back when no token is stored. An empty
        // token means there is no session, so the default screen is shown without a network call.
        SessionState.sessionToken = Prefs.getStringPreference(activity, Prefs.PREFERENCE_LOGIN_TOKEN, "");
        if (SessionState.sessionToken.isEmpty()) {
            navigator.showDefaultScreen();
            return;
        }

        ApiClient client = new ApiClient();
        client.attemptLogin(activity, ApiClient.findContentView(activity), new ApiClient.ApiCallback() {
            @Override
            public void receivedResult(String jsonResponse, ApiClient.ApiResult result) {
                SessionState.loginResponse = LoginResponse.fromJSONString(jsonResponse);
                if (SessionState.loginResponse == null) {
                    promptRetry(activity, navigator);
                } else if ("SUCCESS".equals(SessionState.loginResponse.loginResult)) {
                    navigator.onLoggedIn();
                } else {
                    navigator.logout();
                    promptFailure(activity, navigator);
                }
            }

            @Override
            public void errorHappened(String errorMessage, ApiClient.ApiResult result) {
                promptRetry(activity, navigator);
            }
        });
    }


    private static void showRetryDialog(Activity activity, NavigationController navigator) {
        // The retry action calls checkLogin again, so each retry repeats the token read and the
        // login request. Meanwhile the default screen is shown behind the dialog.
        RetryDialog dlg = RetryDialog.create(activity, () -> {
            checkLogin(activity, navigator);
        }, activity.getString(R.string.network_failed_title), activity.getString(R.string.error_network_sessiontokenexpired_message));
        dlg.show();
        navigator.showDefaultScreen();
    }

    private static void showFailureDialog(Activity activity, NavigationController navigator) {
        RetryDialog dlg = RetryDialog.create(activity, () -> navigator.showLogin(), activity.getString(R.string.login_failed_title), activity.getString(R.string.login_failed_message));
        dlg.setMessage(R.string.login_otpfail_label);
        dlg.show();
    }

}
