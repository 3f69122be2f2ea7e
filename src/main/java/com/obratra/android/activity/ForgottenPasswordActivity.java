/*
 * Asks the server to reset the PIN for a username. onCreate may prefill the username field from
 * the username extra. The button or a done action calls requestPinReset, which checks that the
 * trimmed field is not blank, sends a forgotten-type PINChange and shows a loading dialog until
 * the reply. Success shows a dialog whose OK closes the screen, error results show the server's
 * description, and a transport failure shows a generic message dialog.
 */
package com.obratra.android.activity;

import app.core.ActivityHelper;
import app.core.FingerprintGate;
import app.data.ApiClient;
import app.dialogs.LoadingDialog;
import app.dialogs.ErrorDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obratra.android.R;
import com.obratra.android.io.Request.PINChange;
import com.obratra.android.io.Response.StandardResponse;

public class ForgottenPasswordActivity extends ObraTraActivity implements View.OnClickListener {

    /**
     * Filled from the username extra and left empty when none is given; requestPinReset reads the
     * text field, not this value.
     */
    public String username = "";

    private EditText usernameInput = null;
    private View rootView = null;

    /**
     * Whitespace-only input counts as empty, and so does a missing field.
     */
    private boolean isUsernameFilled()
    {
        if (usernameInput != null) {
            return !usernameInput.getText().toString().trim().equals("");
        }
        return false;
    }

    /**
     * Returns true only when the action sent the request; other actions fall through to default
     * handling.
     */
    private boolean onUsernameEditorAction(TextView v, int actionId, KeyEvent event)
    {
        switch (actionId) {
            case R.id.request_pin_reset:
            case EditorInfo.IME_ACTION_DONE:
                requestPinReset();
                return true;
            default:
                return false;
        }
    }

    private void requestPinReset()
    {
        // Blank input stops here with a toast, and no request is sent.
        if (!isUsernameFilled()) {
            Toast.makeText(ForgottenPasswordActivity.this, R.string.ToastForgottenPasswordEnterUsername, Toast.LENGTH_SHORT).show();
            return;
        }

        if (usernameInput != null) {

            //Get username from text field, trimmed from white spaces
            String username = usernameInput.getText().toString().trim();

            final PINChange pinChange = new PINChange();
            pinChange.changeType = PINChange.CHANGE_TYPE_FORGOTTEN;
            pinChange.username = username;
            // Held in a local so both callbacks can release it.
            LoadingDialog progress = LoadingDialog.showFor(ForgottenPasswordActivity.this, rootView);
            ApiClient client = new ApiClient();
            client.forgottenPin(ForgottenPasswordActivity.this, pinChange.toString(), null, new ApiClient.ApiCallback() {
                @Override
                public void receivedResult(String result, ApiClient.ApiResult apiResult)
                {
                    progress.allowDismiss();
                    // Replies of other result types are ignored, but the dialog has already been
                    // released.
                    if (apiResult == ApiClient.ApiResult.forgottenPIN) {
                        StandardResponse resp = StandardResponse.fromJSONString(result);
                        switch (resp.result) {
                            case "AUTHENTICATION_FAILED":
                                if (FingerprintGate.lockCallback != null) {
                                    FingerprintGate.lockCallback.logout();
                                }
                                break;
                            // Only SUCCESS leads to closing the screen, through onSuccessDismissed
                            // when OK is pressed.
                            case "SUCCESS":
                                AlertDialog.Builder builder = new AlertDialog.Builder(ForgottenPasswordActivity.this);
                                builder.setMessage(R.string.ForgottenPasswordScreenSuccessDescription);
                                builder.setPositiveButton(
                                        R.string.ForgottenPasswordPopup_OK_Button,
                                        this::onSuccessDismissed
                                );
                                builder.show();
                                break;
                            case "ERROR":
                            case "FAILED":
                                Toast.makeText(ForgottenPasswordActivity.this, resp.resultDescription, Toast.LENGTH_SHORT).show();
                                break;
                            // Unrecognised results also show the server's description.
                            default:
                                Toast.makeText(ForgottenPasswordActivity.this, resp.resultDescription, Toast.LENGTH_SHORT).show();
                                break;

                        }
                    }
                }

                @Override
                public void errorHappened(String errorMessage, ApiClient.ApiResult apiResult)
                {
                    progress.allowDismiss();
                    ErrorDialog.create(ForgottenPasswordActivity.this, getString(R.string.ClickDialogMessage)).show();
                }

                private void onSuccessDismissed(DialogInterface dialog, int which)
                {
                    finish();
                }
            });
        }
    }

    @Override
    public void onBackPressed()
    {
        super.parentOnBackPressed();
    }
    //region Button
    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.btnRequestPINReset:
                requestPinReset();
                break;
        }
    }
    //endregion Button

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_forgotten);

        ActivityHelper.setupWindow(this);
        ActivityHelper.applyWindowInsets(rootView = findViewById(R.id.contentView));

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // toString is used, so a value of any type is turned into text.
                if (extras.containsKey("username")) {
                    username = extras.get("username").toString();
                }
            }
        }

        Button requestPINReset = findViewById(R.id.btnRequestPINReset);
        if (requestPINReset != null) {
            requestPINReset.setOnClickListener(this);
        }

        usernameInput = findViewById(R.id.usernameText);
        if (usernameInput != null) {
            usernameInput.setOnEditorActionListener(this::onUsernameEditorAction);
        }
        // Prefills the field that requestPinReset actually reads.
        if (username != null && usernameInput != null) {
            usernameInput.setText(username);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation reports RESULT_CANCELED to the caller.
                setResult(RESULT_CANCELED);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
