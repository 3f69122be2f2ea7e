/*
 * Lets the signed-in member edit forename, surname, email and phone, with the fields prefilled
 * from the session's login response. Save runs validateInputs first, and only if it passes is a
 * SaveMemberDetailsRequest built from the field text and sent through ApiClient. A SUCCESS result
 * copies the same values back into the session member, then returns RESULT_OK and closes. Any
 * other result or a transport error shows an error dialog and leaves the screen open. onCreate
 * must run before saving, since it assigns the four EditText fields that the other methods read.
 */
package com.obratra.android.activity;

import app.data.ApiClient;

import app.core.ActivityHelper;
import app.core.InputValidator;
import app.core.SessionState;

import app.dialogs.ErrorDialog;

import kotlin.jvm.internal.Intrinsics;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obratra.android.R;
import com.obratra.android.io.Request.SaveMemberDetailsRequest;
import com.obratra.android.io.Response.LoginResponse;
import com.obratra.android.io.Response.StandardResponse;

public final class PersonalDetailsActivity extends ObraTraActivity {

    /**
     * The four inputs are assigned in onCreate and read by validateInputs and saveDetails.
     */
    private EditText forenameInput;
    private EditText surnameInput;
    private EditText emailInput;
    private EditText phoneInput;

    private final void showMessage(int messageRes) {
        ErrorDialog.create(this, getString(messageRes)).show();
    }

    private static final void onSaveClicked(PersonalDetailsActivity activity, View it) {
        activity.saveDetails();
    }

    /**
     * Field text is sent as typed, without trimming; only email and phone are checked, and
     * forename and surname go through as they are.
     */
    private final void saveDetails() {
        if (!validateInputs()) {
            return;
        }

        SaveMemberDetailsRequest request = new SaveMemberDetailsRequest();
        request.setForename(forenameInput.getText().toString());
        request.setSurname(surnameInput.getText().toString());
        request.setEmailAddress(emailInput.getText().toString());
        request.setPhoneNumber(phoneInput.getText().toString());
        new ApiClient().saveMemberDetails(this, request.toString(), ApiClient.findContentView(this), new ApiClient.ApiCallback() {
            @Override
            public void errorHappened(String errorMessage, ApiClient.ApiResult apiResult) {
                showMessage(R.string.error_update_member_details);
            }

            @Override
            public void receivedResult(String response, ApiClient.ApiResult apiResult) {
                // Anything other than an exact SUCCESS result, including a null result, counts as
                // failure and leaves the session data untouched.
                if (!Intrinsics.areEqual(StandardResponse.fromJSONString(response).result, "SUCCESS")) {
                    ErrorDialog.create(PersonalDetailsActivity.this, PersonalDetailsActivity.this.getString(R.string.error_update_member_details)).show();
                    return;
                }
                // Updates the shared session copy in place so that it matches what the server
                // accepted.
                LoginResponse.Member member = SessionState.loginResponse.memberDetails;
                member.forename = request.getForename();
                member.surname = request.getSurname();
                member.email = request.getEmailAddress();
                // The phone input is loaded from and saved back to memberNumber, so this screen's
                // round trip stays consistent.
                member.memberNumber = request.getPhoneNumber();
                Toast.makeText(PersonalDetailsActivity.this, PersonalDetailsActivity.this.getString(R.string.member_details_updated), Toast.LENGTH_SHORT).show();
                // RESULT_OK tells the launching screen that the details changed.
                PersonalDetailsActivity.this.setResult(RESULT_OK);
                PersonalDetailsActivity.this.finish();
            }
        });
    }

    /**
     * At least one of phone or email must be filled, and each filled one must then pass its
     * validator. Example: an empty phone with a valid email passes, while both empty fails with
     * the required message before either validator runs. Checks stop at the first failure, so only
     * one dialog is shown.
     */
    private final boolean validateInputs() {

        String phone = phoneInput.getText().toString();
        String email = emailInput.getText().toString();
        if (phone.length() == 0 && email.length() == 0) {
            showMessage(R.string.error_member_details_required);
            return false;
        } else if (email.length() > 0 && !InputValidator.isValidEmail(email)) {
            showMessage(R.string.error_invalid_email);
            return false;
        } else if (phone.length() > 0 && !InputValidator.isValidPhone(phone)) {
            showMessage(R.string.error_invalid_phone);
            return false;
        } else {
            return true;
        }
    }

    /**
     * The back key and the toolbar home button both route to parentOnBackPressed, so the two exits
     * behave the same.
     */
    @Override
    public void onBackPressed() {
        parentOnBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_details);

        ActivityHelper.setupWindow(this);
        ActivityHelper.applyWindowInsets(findViewById(R.id.appBar));
        Button saveButton = findViewById(R.id.btnSaveDetails);
        if (saveButton != null) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    onSaveClicked(PersonalDetailsActivity.this, view);
                }
            });
        }
        // Needs the session to already hold a login response with member details before this
        // screen opens.
        LoginResponse.Member member = SessionState.loginResponse.memberDetails;
        forenameInput = findViewById(R.id.txtForename);
        forenameInput.setText(member.forename);
        surnameInput = findViewById(R.id.txtSurname);
        surnameInput.setText(member.surname);
        emailInput = findViewById(R.id.txtEmailAddress);
        emailInput.setText(member.email);
        phoneInput = findViewById(R.id.txtPhoneNumber);
        phoneInput.setText(member.memberNumber);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            parentOnBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
