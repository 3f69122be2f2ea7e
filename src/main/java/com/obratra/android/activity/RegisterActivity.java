/*
 * Turns a casual account into a registered one by sending the phone number from the form. onCreate
 * fills the phone field from the ARG_MOBILE_NUMBER extra and wires the submit and cancel buttons.
 * The submit button runs submitRegistration, which validates the field, copies the number into the
 * shared request and passes it to ApiClient. The callback branches on the response result. Success
 * stores the login response and opens a dialog whose done handler returns RESULT_OK. Error or
 * failure opens a retry dialog whose handler submits again. Both dialogs are kept in fields so
 * their handlers can dismiss them.
 */
package com.obratra.android.activity;

import app.core.ActivityHelper;
import app.core.FingerprintGate;
import app.core.InputValidator;
import app.core.Prefs;
import app.core.SessionState;
import app.data.ApiClient;
import app.dialogs.MessageDialog;
import app.dialogs.ErrorDialog;
import app.dialogs.RetryDialog;

import callback.DoneListener;
import callback.RetryListener;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obratra.android.R;
import com.obratra.android.io.Request.RegisterFromPayStayRequest;
import com.obratra.android.io.Response.LoginResponse;

/**
 * Screen for registering an account from an existing casual account.
 *
 * <p>The calling screen may pass the phone number of the casual account
 * in the "ARG_MOBILE_NUMBER" extra; it is shown in the phone number field.</p>
 *
 * <p>Registration is sent as a {@link RegisterFromPayStayRequest}. If it
 * succeeds, the login response is stored and, once the user confirms, the
 * screen finishes with {@link Activity#RESULT_OK}.</p>
 *
 * @see RegisterFromPayStayRequest
 */
public class RegisterActivity extends ObraTraActivity implements View.OnClickListener, DoneListener, RetryListener {

    /**
     * The same request object is reused for every submission, including retries. Only phoneNumber
     * is set here before the request is serialised with toString.
     */
    private RegisterFromPayStayRequest request = new RegisterFromPayStayRequest();

    /**
     * Bound in onCreate. It stays null if the layout has no such field.
     */
    private EditText phoneInput = null;

    /**
     * Kept so that onDoneClicked can dismiss this dialog before the screen finishes.
     */
    private MessageDialog progressDialog = null;
    /**
     * Kept so that onRetry can dismiss the failure dialog before it submits again.
     */
    private RetryDialog messageDialog = null;

    /**
     * Validates the phone number input, showing a toast when it is invalid.
     *
     * @return true if the phone number is valid or there is no input field.
     */
    private boolean validatePhoneNumber() {
        // With no field there is nothing to check, so the method falls through to true.
        if (phoneInput != null) {
            if (InputValidator.isValid(phoneInput.getText().toString())) {
                return true;
            } else {
                Toast.makeText(this, R.string.error_phone_number_empty, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Forwards to showProgress for the SUCCESS branch of the registration callback.
     */
    static void showProgressFromCallback(RegisterActivity registerActivity) {
        registerActivity.showProgress();
    }

    private void submitRegistration() {
        // Stops before any network call when the number is invalid; the toast has already been
        // shown.
        if (!validatePhoneNumber()) return;
        request.phoneNumber = phoneInput.getText().toString();
        new ApiClient().registerFromPayStay(this, request.toString(), ApiClient.findContentView(this), new ApiClient.ApiCallback() {
            @Override
            public void receivedResult(String resultString, ApiClient.ApiResult result) {
                // The result field picks the branch. Any value other than the four listed matches
                // no case, so nothing is shown.
                LoginResponse resultObject = LoginResponse.fromJSONString(resultString);
                switch (resultObject.result) {
                    case "AUTHENTICATION_FAILED":
                        // The lock callback is optional, so it is null-checked before logging out.
                        if (FingerprintGate.lockCallback != null) {
                            FingerprintGate.lockCallback.logout();
                        }
                        break;
                    case "SUCCESS":
                        // The token already held in SessionState replaces the response's own token
                        // before the response is stored globally.
                        resultObject.loginToken = SessionState.sessionToken;
                        SessionState.loginResponse = resultObject;

                        // Records that the account is no longer casual.
                        Prefs.putBooleanPreference(RegisterActivity.this, "PREFERENCE_CASUAL_ACCOUNT", false);
                        if (FingerprintGate.lockCallback != null) {
                            FingerprintGate.lockCallback.onLoggedIn();
                        }
                        // Opens the dialog whose done button leads to onDoneClicked, which sets
                        // RESULT_OK.
                        showProgressFromCallback(RegisterActivity.this);
                        break;
                    case "ERROR":
                    case "FAILED":
                        String message = resultObject.resultDescription;
                        // A missing or empty description falls back to the generic text. For
                        // example, null gives getString(R.string.fatal_error).
                        if (message == null || message.equals("")) {
                            message = getString(R.string.fatal_error);
                        } else {
                            message = resultObject.resultDescription;
                        }
                        showMessageFromCallback(RegisterActivity.this, message);
                        break;
                }
            }

            @Override
            public void errorHappened(String errorMessage, ApiClient.ApiResult errorCode) {
                // Transport failures get a fixed server-error dialog rather than the response
                // description, and no retry is offered.
                ErrorDialog.create(RegisterActivity.this, getString(R.string.register_server_error)).show();
            }
        });
    }

    static void showMessageFromCallback(RegisterActivity registerActivity, String message) {
        registerActivity.showMessage(message);
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view id are ignored.
        int id = v.getId();
        if (id == R.id.currency_login_button) {
            submitRegistration();
        } else if (id == R.id.btnCancel) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        ActivityHelper.setupWindow(this);
        ActivityHelper.applyWindowInsets(findViewById(R.id.container_screen));
        Intent i = getIntent();
        // Defaults to empty, so the field is cleared when no number is passed.
        String mobileNumber = "";
        if (i!= null) {
            if (i.getExtras() != null) {
                Bundle args = i.getExtras();
                if (args.containsKey("ARG_MOBILE_NUMBER")) {
                    mobileNumber = args.getString("ARG_MOBILE_NUMBER");
                }
            }
        }
        phoneInput = findViewById(R.id.txtMobileNumber);
        if (phoneInput != null) {
            phoneInput.setText(mobileNumber);
        }
        // The same variable is reused for both buttons. Each button is null-checked because the
        // layout may lack it.
        Button b = findViewById(R.id.currency_login_button);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = findViewById(R.id.btnCancel);
        if (b != null) {
            b.setOnClickListener(this);
        }
    }

    private void showMessage(String message) {
        // Overwrites any earlier reference, so onRetry dismisses only the latest dialog.
        messageDialog = RetryDialog.create(this, this, getString(R.string.failed), message);
        messageDialog.show();
    }

    private void showProgress() {
        progressDialog = MessageDialog.create(this, this, getString(R.string.registering_account), getString(R.string.this_can_take_a_few_seconds));
        progressDialog.show();
    }

    @Override
    public void onDoneClicked() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // RESULT_OK is set only here. Cancel, back and home finish without setting a result, which
        // leaves the default cancelled result.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button closes the screen without a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRetry() {
        if (messageDialog != null) {
            messageDialog.dismiss();
        }
        // Sends again through submitRegistration, which re-validates and re-reads the phone field
        // first.
        submitRegistration();
    }
}
