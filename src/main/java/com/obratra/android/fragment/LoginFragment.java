/*
 * Shows a login form, URL-encodes the typed username and password, stores the encoded values in
 * static SessionState fields and starts a login request through ApiClient. The reply is checked
 * first on its overall `result` and then, for any other result, on `loginResult`. That leads to a
 * logout, a toast with the server's message, or a hand-off to the NavigationController. Every
 * navigation step (forgotten password, change password, return after login) passes the
 * `returnFragment` given at creation back to that controller.
 */
package com.obratra.android.fragment;

import app.data.ApiClient;
import app.core.FingerprintGate;
import app.core.Prefs;
import app.core.SessionState;
import app.dialogs.ErrorDialog;

import callback.NavigationController;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.obratra.android.R;
import com.obratra.android.io.Response.LoginResponse;

import java.net.URLEncoder;

public class LoginFragment extends Fragment implements View.OnClickListener {

    public static final String FRAGMENT_TAG = "LOGIN_FRAGMENT";
    /**
     * Set only by the factory methods and may be null; every use checks it first, so without it a
     * login still runs but no navigation follows.
     */
    private NavigationController loginCallback = null;
    /**
     * Handed back to the callback on each navigation; if it is a LocationDisplayFragment, its
     * slide panel is also moved after a successful login.
     */
    private Fragment returnFragment = null;
    private EditText usernameInput = null;
    private EditText passwordInput = null;
    /**
     * Prefill for the username field, copied into it in onCreateView; the empty default leaves the
     * field blank.
     */
    private String username = "";


    public static LoginFragment newInstance(NavigationController loginCallback, Fragment returnFragment) {
        LoginFragment fragment = new LoginFragment();
        fragment.loginCallback = loginCallback;
        fragment.returnFragment = returnFragment;
        return fragment;
    }

    /**
     * Same as the two-argument factory, but also sets the username that onCreateView puts in the
     * field.
     */
    public static LoginFragment newInstance(NavigationController loginCallback, Fragment returnFragment, String username) {
        LoginFragment fragment = new LoginFragment();
        fragment.loginCallback = loginCallback;
        fragment.returnFragment = returnFragment;
        fragment.username = username;
        return fragment;
    }

    /**
     * Called because onCreateView sets setHasOptionsMenu(true); hides the set_password entry while
     * this screen is shown, if the menu holds it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
        MenuItem item;
        if ((item = menu.findItem(R.id.set_password)) != null) {
            item.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Button button;
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        setHasOptionsMenu(true);
        // Both buttons send clicks to onClick, which chooses the action by view id.
        button = (Button) view.findViewById(R.id.forgotten);
        if (button != null) button.setOnClickListener(this);
        button = (Button) view.findViewById(R.id.login);
        if (button != null) button.setOnClickListener(this);
        usernameInput = (EditText) view.findViewById(R.id.username);
        if (usernameInput != null) usernameInput.setText(username);
        passwordInput = (EditText) view.findViewById(R.id.password);
        if (passwordInput != null) {
            // The keyboard's done action, or the custom action id R.id.password, submits the form;
            // returning true consumes the event, and false leaves other actions to default
            // handling.
            passwordInput.setOnEditorActionListener(((textView, id, event) -> {
                if (id == R.id.password || id == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                    return true;
                }
                return false;
            }));
        }
        return view;
    }

    private void forgottenPassword() {
        if (loginCallback != null) {
            // Passes the text typed so far, so the next screen can start from the same username.
            loginCallback.showForgottenPassword(returnFragment, usernameInput.getText().toString());
        }
    }

    private void attemptLogin() {
        // Returns silently if the view has not been created yet.
        if (usernameInput == null || passwordInput == null) return;
        String name = usernameInput.getText().toString();
        String code = passwordInput.getText().toString();
        String customerName = null;
        String customerCode = null;

        try {
            // Encodes for form transport, e.g. "a b&c" becomes "a+b%26c"; encoding keeps empty
            // input empty, so the blank check below still works.
            customerName = URLEncoder.encode(name, "UTF-8");
            customerCode = URLEncoder.encode(code, "UTF-8");
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.login_null_fields, Toast.LENGTH_SHORT).show();
        }
        if (customerName == null || customerCode == null) {
            Toast.makeText(getContext(), R.string.login_empty_fields, Toast.LENGTH_SHORT).show();
        }
        // Only truly empty fields are rejected: a single space encodes to "+" and passes.
        if (customerName.equals("") || customerCode.equals("")) {
            Toast.makeText(getContext(), R.string.login_blank_fields, Toast.LENGTH_SHORT).show();
            return;
        }

        // The encoded values are stored before the request starts; the call below takes no
        // credentials as arguments.
        SessionState.customerName = customerName;
        SessionState.customerCode = customerCode;
        new ApiClient().attemptLoginWithProgress(getContext(), ApiClient.findContentView(getActivity()), new ApiClient.ApiCallback() {
            @Override
            public void receivedResult(String result, ApiClient.ApiResult type) {
                LoginResponse response = LoginResponse.fromJSONString(result);
                // The outer switch reads the overall status; only values other than the three
                // listed reach the inner switch on loginResult.
                switch (response.result) {
                    case "AUTHENTICATION_FAILED":
                        // Authentication failure logs out through the static FingerprintGate
                        // callback if one is registered, and leaves the form as it is.
                        if (FingerprintGate.lockCallback != null)
                            FingerprintGate.lockCallback.logout();
                        break;
                    case "ERROR":
                    case "FAILED":
                        // Clears only the password so the user can retry with the same username,
                        // then shows the server's description.
                        passwordInput.setText("");
                        Toast.makeText(getContext(), response.loginResultDescription, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        // Cleared for every result that reaches this branch, including loginResult
                        // values that are not handled below.
                        Prefs.putBooleanPreference(getContext(), "PREFERENCE_CASUAL_ACCOUNT", Boolean.FALSE);
                        switch (response.loginResult) {
                            case "SUCCESS":
                                SessionState.loginResponse = response;
                                Toast.makeText(getContext(), R.string.message_login_success, Toast.LENGTH_SHORT).show();
                                if (loginCallback != null) {
                                    // Order: notify login, then return to the saved fragment, and
                                    // only then adjust the LocationDisplayFragment panel (slide to
                                    // middle, close slide-up).
                                    loginCallback.onLoggedIn();
                                    loginCallback.returnAfterLogin(returnFragment);
                                    if (returnFragment instanceof LocationDisplayFragment) {
                                        ((LocationDisplayFragment) returnFragment).slideToMiddle();
                                        ((LocationDisplayFragment) returnFragment).closeSlideUp();
                                    }
                                }
                                break;
                            case "SUCCESSCHANGEPASSWORD":
                                // A login that needs a new password still saves the response, then
                                // opens the change-password screen.
                                changePassword(response);
                                break;
                            default:
                                String.format("%s received from login attempt and not handled, please implement response.", response.loginResult);
                        }
                }
            }

            @Override
            public void errorHappened(String reason, ApiClient.ApiResult type) {
                // Request errors show a generic failure dialog; the reason string is not shown.
                ErrorDialog.create(getContext(), getContext().getString(R.string.message_login_failure)).show();
            }
        }, false);
    }

    private void changePassword(LoginResponse loginResponse) {
        // Saves the response to SessionState, then asks the callback for the change-password
        // screen with the same return fragment.
        SessionState.loginResponse = loginResponse;
        if (loginCallback != null) {
            loginCallback.showChangePassword(returnFragment);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.forgotten:
                forgottenPassword();
                break;
            case R.id.login:
                attemptLogin();
                break;
        }
    }
}
