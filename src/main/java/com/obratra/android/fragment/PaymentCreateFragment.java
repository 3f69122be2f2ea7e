/*
 * Entry form for adding a payment card from the account screens, using the same layout as the stay
 * payment form. When saved, it checks that the four fields are not empty and builds a
 * PaymentMethod. If saveInput is false, it hands the method to the callback at once; otherwise it
 * sends it through ApiClient and shows a success, failure or error dialog, or logs out, depending
 * on the result string. The fragment is the DoneListener for its success dialog, which passes the
 * saved method to the callback, and the RetryListener for its failure dialog, which runs the save
 * again. setAccountDetailsCallback has to be called for any result or cancel to reach the host.
 */
package com.obratra.android.fragment;

import app.dialogs.MessageDialog;
import app.dialogs.ErrorDialog;
import app.dialogs.RetryDialog;

import app.data.ApiClient;

import callback.DoneListener;
import callback.NavigationController;
import callback.PaymentMethodListener;
import callback.RetryListener;

import app.core.ActivityHelper;
import app.core.FingerprintGate;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obratra.android.R;
import com.obratra.android.io.Response.StandardResponse;
import com.obratra.android.objects.PaymentMethod;

/** User payment create fragment
 */

// Saves the card through the API, or hands it to the callback when saveInput is false
public class PaymentCreateFragment extends Fragment implements View.OnClickListener, DoneListener, RetryListener {


    // Settings
    public boolean saveInput = true;

    // Callbacks
    private PaymentMethodListener accountDetailsCallback = null;

    // Data
    private PaymentMethod paymentMethod = null;

    // Views
    private EditText cardNumber = null;
    /**
     * These views are set in onCreateView and then used without null checks by isValidInput and
     * savePaymentMethod.
     */
    private EditText cvv = null;
    private Spinner validToMonth = null;
    private Spinner validToYear = null;



    /**
     * Failed input shows one short toast, not an error for each field.
     */
    private void checkSaveInput(){
        if (isValidInput()) {
            savePaymentMethod();
        } else
            Toast.makeText(getActivity(), R.string.warning_empty_fields, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the same link span as PayStayCreatePaymentFragment, using its privacy URL constant.
     */
    private SpannableString getPrivacyDescription(Context context) {
        String linkText = context.getString(R.string.privacy_statement_link);
        String text = context.getString(R.string.privacy_statement_info, linkText);
        int pos = text.indexOf(linkText);

        return ActivityHelper.createLinkSpannable(context, text, PayStayCreatePaymentFragment.URL_PRIVACY_STATEMENT, pos, pos + linkText.length());
    }



    private boolean isValidInput(){

        // Only checks that each of the four values is non-empty, with no card-number checksum.
        return !cardNumber.getText().toString().equals("") &&
                !validToMonth.getSelectedItem().toString().equals("") &&
                !validToYear.getSelectedItem().toString().equals("") &&
                !cvv.getText().toString().equals("");
    }

    private void savePaymentMethod(){
        // Replaces any earlier method, so onDoneClicked and a rebuilt view see the latest one.
        paymentMethod = new PaymentMethod();
        paymentMethod.cardNumber = cardNumber.getText().toString();
        paymentMethod.cvv = cvv.getText().toString();
        // Month text plus the year from index 2. Example: "03" and "2029" give "0329".
        paymentMethod.validTo = String.format("%s%s", validToMonth.getSelectedItem().toString(), validToYear.getSelectedItem().toString().substring(2));

        // With saveInput false, no request is made and the callback gets the method at once.
        if(!saveInput) {
            if(accountDetailsCallback != null){
                accountDetailsCallback.onPaymentMethodCreated(paymentMethod);
            }
            return;
        }

        ApiClient mApiClient = new ApiClient();

        // The request body is the method's toString output, and the response arrives in the
        // callback below.
        mApiClient.createPaymentMethod(getActivity(), paymentMethod.toString(), ApiClient.findContentView(getActivity()), new ApiClient.ApiCallback() {
            @Override
            public void errorHappened(String errorMessage, ApiClient.ApiResult errorType) {
                // Any transport error shows the same save-error dialog, whatever errorType is.
                ErrorDialog.create(getContext(), getContext().getString(R.string.text_payment_method_save_error)).show();
            }

            @Override
            public void receivedResult(String responseStr, ApiClient.ApiResult result) {
                StandardResponse response = PaymentMethod.fromJSONString(responseStr);

                // Any result string other than the four cases below does nothing.
                switch (response.result){
                    case "SUCCESS":
                        // Update UI
                        showSuccessDialog();
                        break;
                    case "FAILED":
                        String failureMessage = response.resultDescription;
                        // FAILED with no description falls back to the generic failure text, while
                        // ERROR passes its description unchanged.
                        if(failureMessage == null || failureMessage.equals("")) failureMessage = getString(R.string.text_pay_stay_failed);
                        showFailureDialog(failureMessage);
                        break;
                    case "ERROR":
                        showFailureDialog(response.resultDescription);
                        break;
                    case "AUTHENTICATION_FAILED":
                        // When the session is no longer authenticated, the user is logged out
                        // through the shared FingerprintGate lock callback, if one is set.
                        NavigationController navController = FingerprintGate.lockCallback;

                        if(navController != null){
                            navController.logout();
                        }

                        break;

                }
            }
        });
    }

    private void setPrivacyDescription(TextView control) {
        if (getContext() == null) return;

        control.setText(getPrivacyDescription(getContext()));
        control.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void showFailureDialog(String error){
        // Passes this fragment as the retry listener, so a retry runs onRetry and checks the
        // current field values again.
        RetryDialog dialog = RetryDialog.create(getActivity(), this, getString(R.string.text_pay_stay_error), error);
        dialog.show();
    }

    private void showSuccessDialog(){
        // Passes this fragment as the done listener, so dismissing the dialog runs onDoneClicked.
        MessageDialog dialog = MessageDialog.create(getContext(), this, getString(R.string.text_payment_method_created_success), getString(R.string.text_payment_method_created_description));
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.obratra_pay_btn) {
            checkSaveInput();
        } else if (id == R.id.cancel) {
            // Cancel returns the account screen to the settings list.
            if(accountDetailsCallback != null)
                accountDetailsCallback.setContent(PaymentMethodListener.AccountScreen.SettingsList);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.pay_stay_create_payment, null);
        cardNumber = (EditText) view.findViewById(R.id.edit_card_number);
        cvv = (EditText) view.findViewById(R.id.edit_cvv);
        validToMonth = (Spinner) view.findViewById(R.id.spinner_month);
        validToYear = (Spinner) view.findViewById(R.id.spinner_year);
        // Fills the month and year choices. The spinners are passed without a null check.
        ActivityHelper.initDateSpinners(getActivity(), validToMonth, validToYear);


        Button btnSave = (Button) view.findViewById(R.id.obratra_pay_btn);
        if(btnSave != null){
            // Reuses the payment layout's pay button as a save-card button.
            btnSave.setText(R.string.text_save_card_details);
            btnSave.setOnClickListener(this);
        }
        TextView description = (TextView) view.findViewById(R.id.text_description);
        if (description != null) {
            setPrivacyDescription(description);
        }

        // When the view is rebuilt, the card number and CVV are filled from the last built method.
        // The expiry spinners are not restored.
        if(paymentMethod != null){ // we have saved payment already
            cardNumber.setText(paymentMethod.cardNumber);
            cvv.setText(paymentMethod.cvv);
        }

        return view;
    }

    @Override
    public void onDoneClicked() {
        if(accountDetailsCallback != null){
            // Hands the method saved on the server to the host after the success dialog.
            accountDetailsCallback.onPaymentMethodCreated(paymentMethod);
        }
    }

    @Override
    public void onRetry() {
        checkSaveInput();
    }

    /**
     * Without a callback, created methods and cancel clicks do not reach the host.
     */
    public void setAccountDetailsCallback(PaymentMethodListener accountDetailsCallback) {
        this.accountDetailsCallback = accountDetailsCallback;
    }
}
