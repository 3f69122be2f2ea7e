/*
 * Collects a card number, CVV and expiry month and year, and checks them. It then stores them as a
 * PaymentMethod on the host's PaymentFlow create details and moves the flow to PayWithCardConfirm.
 * The pay button, through onClick, and the keyboard done action on the CVV field both lead to
 * onPayNowClicked. The views are kept in fields in onCreateView so the check and submit steps can
 * read them, and the listener comes from onAttach. A privacy statement with a tappable link is
 * shown under the form.
 */
package com.obratra.android.fragment;

import app.dialogs.ErrorDialog;

import app.core.ActivityHelper;
import app.core.LuhnCheck;

import callback.PaymentFlow;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obratra.android.R;
import com.obratra.android.objects.PaymentMethod;

public class PayStayCreatePaymentFragment extends Fragment implements View.OnClickListener {

    // identifying details
    public static final String FRAGMENT_TAG = "PAY_STAY_CREATE_CONFIRM";
    /**
     * The link target for the privacy text here and in PaymentCreateFragment.
     */
    public static final String URL_PRIVACY_STATEMENT = "https://secure.parkingservice.example/root/application/privacypolicy.aspx";

    // data
    private PaymentFlow mListener = null;

    // views
    private EditText cardNoEdit = null;
    private EditText cvvEdit = null;
    private Spinner validMonth = null;
    private Spinner validYear = null;

    /**
     * Finds the link text inside the formatted message and makes only that span a link. The span
     * runs from its indexOf position to that position plus the link text's length.
     */
    private SpannableString getPrivacyDescription(Context context) {
        String linkText = context.getString(R.string.privacy_statement_link);
        String text = context.getString(R.string.privacy_statement_info, linkText);
        int pos = text.indexOf(linkText);

        return ActivityHelper.createLinkSpannable(context, text, URL_PRIVACY_STATEMENT, pos, pos + linkText.length());
    }

    /**
     * A null message shows nothing.
     */
    private void invalidInput(String error) {
        if (error == null) return; // no error
        ErrorDialog.create(getContext(), error).show();
    }

    /**
     * Checks the fields in order and stops at the first failure, so only one error dialog appears.
     * The card number must pass LuhnCheck and not be empty, and the CVV and both spinner
     * selections must have non-empty text.
     */
    private boolean isValidInput() {
        if (cardNoEdit == null || !LuhnCheck.isValid(cardNoEdit.getText().toString()) || cardNoEdit.getText().toString().equals("")) {
            invalidInput("Invalid card number"); // card number null or incorrect
            return false;
        }

        if (cvvEdit == null || cvvEdit.getText().toString().equals("")) {
            invalidInput("Invalid CVV");
            return false;
        }

        if (validMonth == null || validMonth.getSelectedItem().toString().equals("")) {
            invalidInput("Invalid expiry month");
            return false;
        }

        if (validYear == null || validYear.getSelectedItem().toString().equals("")) {
            invalidInput("Invalid expiry year");
            return false;
        }

        return true;
    }

    public static PayStayCreatePaymentFragment newInstance() {
        return new PayStayCreatePaymentFragment();
    }

    private void onPayNowClicked() {
        if (!isValidInput()) return; // error already displayed

        PaymentMethod method = new PaymentMethod();

        method.cardNumber = cardNoEdit.getText().toString();
        method.cvv = cvvEdit.getText().toString();
        // validTo is the month text followed by characters 2 to 3 of the year. Example: "07" and
        // "2027" give "0727", so the year text needs at least four characters.
        method.validTo = validMonth.getSelectedItem().toString() + validYear.getSelectedItem().toString().substring(2, 4);

        if (mListener != null) {
            // Stores the method and the entered flag on the shared create details before changing
            // step, so the confirm step can read them.
            mListener.getCreateDetails().paymentMethod = method;
            mListener.getCreateDetails().didEnterPaymentDetails = true;
            mListener.setPaymentStep(PaymentFlow.PaymentStep.PayWithCardConfirm);
        }
    }

    private void setPrivacyDescription(TextView control) {
        // Does nothing when the fragment is not attached, since the strings need a context.
        if (getContext() == null) return;

        control.setText(getPrivacyDescription(getContext()));
        // LinkMovementMethod is needed for the link span to receive taps.
        control.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof PaymentFlow) {
            mListener = (PaymentFlow) context;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.obratra_pay_btn) {
            onPayNowClicked();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pay_stay_create_payment, container, false);

        // ##################################################
        // data handling

        cardNoEdit = (EditText) view.findViewById(R.id.edit_card_number);

        cvvEdit = (EditText) view.findViewById(R.id.edit_cvv);
        if (cvvEdit != null) {
            // Submits when the action id equals the edit_cvv id or IME_ACTION_DONE. Returning true
            // consumes the event.
            cvvEdit.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == R.id.edit_cvv || actionId == EditorInfo.IME_ACTION_DONE) {
                    onPayNowClicked();
                    return true;
                }

                return false;
            });
        }

        validMonth = (Spinner) view.findViewById(R.id.spinner_month);
        validYear = (Spinner) view.findViewById(R.id.spinner_year);

        if (validMonth != null && validYear != null) {
            // The spinners are filled only when both exist in the layout.
            ActivityHelper.initDateSpinners(getActivity(), validMonth, validYear);
        }

        // ##################################################
        // layout related handling

        TextView description = (TextView) view.findViewById(R.id.text_description);
        if (description != null) {
            setPrivacyDescription(description);
        }

        Button btnPayNow = (Button) view.findViewById(R.id.obratra_pay_btn);
        if (btnPayNow != null) {
            btnPayNow.setOnClickListener(this);
        }

        return view;
    }

}
