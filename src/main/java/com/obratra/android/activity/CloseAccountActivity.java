/*
 * Opens straight into a yes/no dialog. Yes calls the close-account API; no, or cancelling,
 * finishes at once. After the call the activity finishes whatever the outcome: a network error
 * shows the generic server error toast, any result other than SUCCESS shows the server's
 * description, and only SUCCESS sets RESULT_OK for the caller.
 */
package com.obratra.android.activity;

import app.data.ApiClient;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.obratra.android.R;
import com.obratra.android.io.Response.StandardResponse;

/**
 * Asks to confirm and closes the account; the result is OK once the server has closed it.
 */
public class CloseAccountActivity extends ObraTraActivity {

    @Override
    public void onBackPressed() {
        parentOnBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new AlertDialog.Builder(this)
                .setTitle(R.string.close_account_title)
                .setMessage(R.string.close_account_message)
                .setPositiveButton(R.string.generic_yes, (dialog, which) -> closeAccount())
                .setNegativeButton(R.string.generic_no, (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    private void closeAccount() {
        new ApiClient().closeAccount(this, null, new ApiClient.ApiCallback() {
            @Override
            public void errorHappened(String errorMessage, ApiClient.ApiResult responseType) {
                Toast.makeText(CloseAccountActivity.this, R.string.server_error_message, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void receivedResult(String response, ApiClient.ApiResult responseType) {
                StandardResponse standardResponse = StandardResponse.fromJSONString(response);
                // Putting the literal first means a null result field compares false instead of
                // throwing. AUTHENTICATION_FAILED is treated like any other failure here.
                if ("SUCCESS".equals(standardResponse.result))
                    setResult(RESULT_OK);
                else
                    Toast.makeText(CloseAccountActivity.this, standardResponse.resultDescription, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
