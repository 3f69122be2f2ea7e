/*
 * Reads the visitor request, the selected permit and the confirmation data from intent extras and
 * shows them in a confirmation dialog. Confirming sends the request through ApiClient. Every path
 * ends in finish(): cancelling, a network error with a toast, or any server result. Only SUCCESS
 * sets RESULT_OK, and AUTHENTICATION_FAILED calls logout on the lock callback when one is
 * registered.
 */
package com.obratra.android.activity;

import app.core.DateFormats;
import app.core.FingerprintGate;
import app.data.ApiClient;

import callback.NavigationController;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.obratra.android.R;
import com.obratra.android.io.Request.ActivateVisitorRequest;
import com.obratra.android.io.Response.ActivateVisitorConfirmData;
import com.obratra.android.io.Response.StandardResponse;
import com.obratra.android.objects.ActivatablePermit;

import java.util.Date;

/**
 * Shows the visitor permit about to be activated (the VRM as the server confirmed it) and
 * activates it; the result is OK once the server has activated it.
 */
public class ActivateConfirmActivity extends ObraTraActivity {

    /**
     * Set in onCreate so that activate() can send it later; it stays null until onCreate runs.
     */
    private ActivateVisitorRequest visitorRequest = null;

    @Override
    public void onBackPressed() {
        parentOnBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three extras must be present, because each one is dereferenced below.
        visitorRequest = getIntent().getParcelableExtra("obratra.intent.extra.VISITOR_REQUEST");
        ActivatablePermit permit = getIntent().getParcelableExtra("obratra.intent.extra.SELECTED_PERMIT");
        ActivateVisitorConfirmData confirmData = getIntent().getParcelableExtra("obratra.intent.extra.CONFIRM_DATA");
        // startDate is a day offset. The IMMEDIATELY value shows the phrase; any other offset
        // formats today plus that many days and appends startTime. For example, an offset of 2
        // gives the date two days ahead followed by the time string.
        String start = visitorRequest.startDate == ActivatablePermit.StartDaysFuture.IMMEDIATELY.getValue()
                ? getString(R.string.phrase_immediately)
                : DateFormats.formatDate(this, DateFormats.addDays(new Date(), visitorRequest.startDate)) + " " + visitorRequest.startTime;

        new AlertDialog.Builder(this)
                .setTitle(permit.typeDescription)
                .setMessage(String.format("%s\n%s\n%s", permit.authorityName, confirmData.VRM, start))
                .setPositiveButton(R.string.button_confirm, (dialog, which) -> activate())
                .setNegativeButton(R.string.cancel, (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    private void activate() {
        new ApiClient().activateVisitor(this, visitorRequest.toString(), null, new ApiClient.ApiCallback() {
            @Override
            public void errorHappened(String errorMessage, ApiClient.ApiResult responseType) {
                Toast.makeText(ActivateConfirmActivity.this, R.string.server_error_message, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void receivedResult(String response, ApiClient.ApiResult responseType) {
                StandardResponse standardResponse = StandardResponse.fromJSONString(response);
                switch (standardResponse.result) {
                    case "SUCCESS":
                        setResult(RESULT_OK);
                        break;
                    case "AUTHENTICATION_FAILED":
                        // The static field is copied into a local so that the null check and the
                        // call see the same value.
                        NavigationController lockCallback = FingerprintGate.lockCallback;
                        if (lockCallback != null)
                            lockCallback.logout();
                        break;
                    default:
                        Toast.makeText(ActivateConfirmActivity.this, standardResponse.resultDescription, Toast.LENGTH_SHORT).show();
                        break;
                }
                // Runs after every branch, so the activity closes whatever the result was.
                finish();
            }
        });
    }
}
