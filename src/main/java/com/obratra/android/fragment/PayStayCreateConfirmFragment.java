/*
 * Shows the summary of a parking stay before payment and sends the user to the next payment step.
 * It reads the create details and the tariff end date and price from a host activity that
 * implements PaymentFlow. It fills in the vehicle, location, start, duration, end date and price
 * rows, and hides the rows that don't apply. The listener is set in onAttach and cleared in
 * onDetach, so onCreateView needs the fragment attached to a PaymentFlow host. If the listener or
 * either data object is missing, it shows an error toast and finishes the activity. A negative
 * discountAmount is treated as a surcharge, and the location's hideOriginalPriceIfDiscounted flag
 * decides whether the original price or the surcharge row is shown.
 */
package com.obratra.android.fragment;

import app.core.DateFormats;

import callback.PaymentFlow;

import app.dialogs.ConfirmDialog;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obratra.android.R;
import com.obratra.android.io.Response.TariffEndDateAndPriceResponse;
import com.obratra.android.objects.PayStayCreateDetails;

import java.util.Date;

public class PayStayCreateConfirmFragment extends Fragment {

    // data
    private PaymentFlow mListener;

    /**
     * This and the two methods below each open a one-button OK dialog with a title and body
     * string. The info icons set up in onCreateView call them.
     */
    private void displayConvenienceDescription() {
        String title = getString(R.string.convenience_fee_description_title);
        String body = getString(R.string.convenience_fee_description_body);
        ConfirmDialog.createWithButtons(getContext(), title, body, ConfirmDialog.ButtonSet.Ok).show();
    }

    private void displayEVChargingDescription() {
        String title = getString(R.string.ev_charging_description_title);
        String body = getString(R.string.ev_charging_description_body);
        ConfirmDialog.createWithButtons(getContext(), title, body, ConfirmDialog.ButtonSet.Ok).show();
    }

    private void displaySurchargeHelp() {
        String title = getString(R.string.text_surcharge_help_title);
        String body = getString(R.string.text_surcharge_help_body);
        ConfirmDialog.createWithButtons(getContext(), title, body, ConfirmDialog.ButtonSet.Ok).show();
    }

    public static PayStayCreateConfirmFragment newInstance() {
        return new PayStayCreateConfirmFragment();
    }

    /**
     * A host that does not implement PaymentFlow leaves mListener null, and onCreateView then
     * treats that as an error and finishes the activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof PaymentFlow) {
            mListener = (PaymentFlow) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.pay_stay_create_confirm, container, false);

        // Any lookup can return null when the layout has no view with that id, which is why each
        // view is checked before use below.
        TextView vrm = view.findViewById(R.id.vrm);
        TextView vehicleDescription = view.findViewById(R.id.vehicle_description);
        TextView locationCode = view.findViewById(R.id.text_location_number);
        TextView locationName = view.findViewById(R.id.text_location_name);

        TextView txtRemainingDuration = view.findViewById(R.id.remaining_duration);
        TextView txtEndDate = view.findViewById(R.id.end_date);
        TextView purchasedPriceLabel = view.findViewById(R.id.label_total_text);
        TextView originalPriceLabel = view.findViewById(R.id.label_original_price);
        TextView purchasedPrice = view.findViewById(R.id.purchased_price);
        TextView convienenceFee = view.findViewById(R.id.convenience_fee);
        TextView txtSMSFee = view.findViewById(R.id.sms_fee);
        TextView smsFeeLabel = view.findViewById(R.id.label_sms_fee);
        TextView discountAmount = view.findViewById(R.id.discount_amount);
        TextView finalPrice = view.findViewById(R.id.final_price);
        TextView evChargingLabel = view.findViewById(R.id.label_ev_charging);
        TextView evTotal = view.findViewById(R.id.ev_max_total);
        TextView surchargeLabel = view.findViewById(R.id.label_surcharge);
        TextView surcharge = view.findViewById(R.id.surcharge);

        ImageView convinienceInfo = view.findViewById(R.id.convenience_info);
        ImageView surchargeInfo = view.findViewById(R.id.surcharge_info);

        // ##################################################
        // data handling

        if (mListener == null) {
            if (getContext() != null) {
                Toast.makeText(getContext(), getString(R.string.warning_unexpected_error), Toast.LENGTH_SHORT).show();
            }
            getActivity().finish();
            return view;
        }

        // Holds what the user chose: vehicle, location, SMS reminder and EV charger. The tariff
        // response read further down holds the prices.
        PayStayCreateDetails createDetails = mListener.getCreateDetails();

        if (createDetails == null) {
            if (getContext() != null) {
                Toast.makeText(getContext(), getString(R.string.warning_unexpected_error), Toast.LENGTH_SHORT).show();
            }
            if (getActivity() != null) getActivity().finish();
            return view;
        }

        if (vrm != null) {
            vrm.setText(createDetails.VRM);
        }
        if (vehicleDescription != null) {
            // An empty description uses INVISIBLE rather than GONE, so the row keeps its space and
            // the layout around it does not shift.
            if (createDetails.vehicleDescription.equals("")) {
                vehicleDescription.setVisibility(View.INVISIBLE);
            } else {
                vehicleDescription.setVisibility(View.VISIBLE);
            }
            vehicleDescription.setText(createDetails.vehicleDescription);
        }
        if (locationCode != null) {
            locationCode.setText(createDetails.locationCode);
        }
        if (locationName != null) {
            locationName.setText(createDetails.locationDescription);
        }

        TariffEndDateAndPriceResponse details = mListener.getTariffEndDateAndPrice();

        if (details == null) {
            if (getContext() != null) {
                Toast.makeText(getContext(), getString(R.string.warning_unexpected_error), Toast.LENGTH_SHORT).show();
            }
            if (getActivity() != null) getActivity().finish();
            return view;
        }

        if (txtRemainingDuration != null) {
            Date start = details.startDateTime;
            String startDate = DateFormat.getLongDateFormat(getContext()).format(start);
            String startTime = DateFormat.getTimeFormat(getContext()).format(start);
            String duration = DateFormats.formatDuration(getContext(), details.purchasedDuration);
            // Builds text such as "<long date> starting at <time> for <duration>". The date and
            // time use the device's locale formats, and the duration is formatted from
            // purchasedDuration by DateFormats.formatDuration.
            String remainingDuration = String.format("%s starting at %s for %s", startDate, startTime, duration);

            if (remainingDuration.equals("")) {
                txtRemainingDuration.setVisibility(View.GONE);
            } else {
                txtRemainingDuration.setText(remainingDuration);
            }
        }

        if (txtEndDate != null) {
            String endDate = details.endDateFormatted;
            // Puts the already formatted end date into the pay_stay_confirmation_date string
            // template.
            endDate = getString(R.string.pay_stay_confirmation_date, endDate);

            if (endDate == null || endDate.equals("")) {
                txtEndDate.setVisibility(View.GONE);
            } else {
                txtEndDate.setText(endDate);
            }
        }

        // A negative discount is a surcharge. When the location asks for it, the original price
        // value is hidden. Example: discountAmount -1.50 with the flag true hides it; with the
        // flag false the tariff value shows and the surcharge row below is shown too.
        if (details.discountAmount < 0 && mListener.getLocation().hideOriginalPriceIfDiscounted) {
            if (originalPriceLabel != null) {
                originalPriceLabel.setVisibility(View.GONE);
            }
            if (purchasedPrice != null) {
                purchasedPrice.setVisibility(View.GONE);
            }
        } else {
            if (purchasedPrice != null) {
                purchasedPrice.setText(details.tariffValueFormatted);
            }
        }

        if (convienenceFee != null) {
            // Only a processing fee of exactly zero hides the fee label, value and info icon. The
            // icon uses INVISIBLE so it keeps its place.
            if (details.processingFee == 0) {
                TextView convinienceFeeLabel = view.findViewById(R.id.label_processing_fee);
                if (convinienceFeeLabel != null) {
                    convinienceFeeLabel.setVisibility(View.GONE);
                }
                convinienceInfo.setVisibility(View.INVISIBLE);
                convienenceFee.setVisibility(View.GONE);
            } else {
                convienenceFee.setText(details.processingFeeFormatted);
            }
        }

        if (txtSMSFee != null) {
            // The SMS fee row follows whether the user chose an SMS reminder, not the fee amount.
            if (!createDetails.SMSReminder) {
                txtSMSFee.setVisibility(View.GONE);
                if (smsFeeLabel != null) {
                    smsFeeLabel.setVisibility(View.GONE);
                }
            } else {
                txtSMSFee.setVisibility(View.VISIBLE);
                txtSMSFee.setText(details.SMSFeeFormatted);
                if (smsFeeLabel != null) {
                    smsFeeLabel.setVisibility(View.VISIBLE);
                }
            }
        }

        if (discountAmount != null && purchasedPriceLabel != null) {
            // Only a positive discount shows the discount amount and its total label. Example:
            // 2.00 shows them, while 0 or -1.50 hides them, and a negative amount is handled as a
            // surcharge at the withSurcharge step.
            if (details.discountAmount <= 0.0) {
                discountAmount.setVisibility(View.GONE);
                purchasedPriceLabel.setVisibility(View.GONE);
            } else {
                discountAmount.setText(details.discountAmountFormatted);
                discountAmount.setVisibility(View.VISIBLE);
                purchasedPriceLabel.setVisibility(View.VISIBLE);
            }
        }

        if (finalPrice != null) {
            finalPrice.setText(details.priceAfterDiscountsFormatted);
        }
        if (convinienceInfo != null) {
            convinienceInfo.setOnClickListener(v -> displayConvenienceDescription());
        }

        // A non-zero EVChargerID means a charger was chosen. The same test drives the info icon,
        // the label, the max cost and the EV icon near the end.
        boolean hasEVCharger = createDetails.EVChargerID != 0;
        ImageView evChargerInfo = view.findViewById(R.id.ev_charger_info);
        if (evChargerInfo != null) {
            evChargerInfo.setVisibility(hasEVCharger ? View.VISIBLE : View.GONE);
            evChargerInfo.setOnClickListener(v -> displayEVChargingDescription());
        }

        if (evChargingLabel != null) {
            evChargingLabel.setVisibility(hasEVCharger ? View.VISIBLE : View.GONE);
        }
        if (evTotal != null) {
            evTotal.setVisibility(hasEVCharger ? View.VISIBLE : View.GONE);
            evTotal.setText(details.EVMaxCostFormatted);
        }

        // This is the other branch of the negative-discount case above: the surcharge row shows
        // only when the discount is negative and the location does not hide the original price.
        boolean withSurcharge = details.discountAmount < 0 && !mListener.getLocation().hideOriginalPriceIfDiscounted;
        int surchargeVisibility = withSurcharge ? View.VISIBLE : View.GONE;
        if (surchargeLabel != null) {
            surchargeLabel.setVisibility(surchargeVisibility);
        }
        if (surcharge != null) {
            surcharge.setVisibility(surchargeVisibility);
            if (withSurcharge) {
                surcharge.setText(details.surchargeAmountFormatted);
            }
        }
        if (surchargeInfo != null) {
            surchargeInfo.setVisibility(surchargeVisibility);
            surchargeInfo.setOnClickListener(v -> displaySurchargeHelp());
        }

        // ##################################################
        // layout related handling

        Button btnConfirm = (Button) view.findViewById(R.id.pay_with_promise);
        if (btnConfirm != null) {
            // Compares the final price for exact equality with zero. A free stay relabels the
            // button to a plain confirm.
            if (details.priceAfterDiscounts == 0.000) {
                btnConfirm.setText(R.string.button_confirm);
            }

            // The click handler uses the details captured when the view was built. It checks
            // mListener again because the fragment may have been detached since then.
            btnConfirm.setOnClickListener(v -> {
                if (mListener == null) return;

                // A zero total goes to PaymentsOnAccount, and any other total goes to card entry.
                if (details.priceAfterDiscounts == 0.000) {
                    mListener.setPaymentStep(PaymentFlow.PaymentStep.PaymentsOnAccount);
                } else {
                    mListener.setPaymentStep(PaymentFlow.PaymentStep.PayWithCard);
                }

            });
        }

        Button btnCancel = (Button) view.findViewById(R.id.cancel);
        if (btnCancel != null) {
            btnCancel.setOnClickListener(v -> {
                if (mListener == null) return;

                // Cancel asks the flow for the ConfirmCancel step instead of closing the screen
                // directly.
                mListener.setPaymentStep(PaymentFlow.PaymentStep.ConfirmCancel);
            });
        }

        ImageView evIcon = view.findViewById(R.id.ev_icon);
        if (evIcon != null) {
            evIcon.setVisibility(createDetails.EVChargerID != 0 ? View.VISIBLE : View.GONE);
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clearing the listener makes any later button click return early instead of calling a
        // detached host.
        mListener = null;
    }

}
