/*
 * Confirms a stay extension for one stay and tariff passed in by the caller. onCreate reads
 * ARG_STAY and ARG_TARIFF, fills the stay details and asks the API for the end date and price.
 * showPriceDetails keeps that response, and the confirm button does nothing until it has arrived.
 * Confirming a zero price creates the extended stay straight away; otherwise the default payment
 * method is looked up, and either the stay is created or PaymentActivity is opened, whose result
 * leads to a stay created with the chosen method. Both create requests report to this activity's
 * own receivedResult and errorHappened, and success ends with RESULT_OK.
 */
package com.obratra.android.activity;

import app.core.ActivityHelper;
import app.core.FingerprintGate;
import app.core.SessionState;
import app.data.ApiClient;
import app.dialogs.LoadingDialog;
import app.dialogs.MessageDialog;
import app.dialogs.ErrorDialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obratra.android.R;
import com.obratra.android.io.Request.PayStayCreateRequest;
import com.obratra.android.io.Request.TariffEndDateAndPriceRequest;
import com.obratra.android.io.Response.StandardResponse;
import com.obratra.android.io.Response.TariffEndDateAndPriceResponse;
import com.obratra.android.objects.ActiveItem;
import com.obratra.android.objects.PaymentMethod;
import com.obratra.android.objects.Tariff;

public class ExtendConfirmActivity extends ObraTraActivity implements View.OnClickListener, ApiClient.ApiCallback {

  /**
   * Set by createStay and createStayWithPayment; the activity-level callbacks call allowDismiss on
   * it, so they rely on one of those having run first.
   */
  private LoadingDialog progressIndicator = null;
  private TextView discountLabel = null;
  private TextView discountAmountText = null;
  private TextView priceText = null;
  private TextView priceAfterDiscountsText = null;
  private TextView surchargeAmountText = null;
  private TextView originalPriceLabel = null;
  private TextView surchargeLabel = null;
  private Button confirmButton = null;
  private ActiveItem stay = null;
  private Tariff tariff = null;
  /**
   * Null until the price request returns SUCCESS; confirmExtend returns without doing anything
   * while it is null.
   */
  private TariffEndDateAndPriceResponse tariffEndDateAndPrice = null;

  /**
   * Stores the price response for confirmExtend and toggles the price rows. A positive
   * discountAmount shows the discount row, a negative one shows the surcharge row, and zero shows
   * neither; for example, discountAmount -50 shows surchargeAmountFormatted and hides the discount
   * row. Every view may be missing from the layout, hence the null checks.
   */
  private void showPriceDetails(TariffEndDateAndPriceResponse tariffEndDateAndPrice)
  {
    this.tariffEndDateAndPrice = tariffEndDateAndPrice;
    boolean showDiscount = tariffEndDateAndPrice.discountAmount > 0;
    if (discountLabel != null) {
      if (showDiscount) {
        discountLabel.setVisibility(View.VISIBLE);
      }
      else {
        discountLabel.setVisibility(View.GONE);
      }
    }
    if (discountAmountText != null) {
      if (showDiscount) {
        discountAmountText.setText(tariffEndDateAndPrice.discountAmountFormatted);
        discountAmountText.setVisibility(View.VISIBLE);
      }
      else {
        discountAmountText.setVisibility(View.GONE);
      }
    }

    boolean showSurcharge = tariffEndDateAndPrice.discountAmount < 0;
    if (surchargeLabel != null) {
      if (showSurcharge) {
        surchargeLabel.setVisibility(View.VISIBLE);
      }
      else {
        surchargeLabel.setVisibility(View.GONE);
      }
    }
    if (surchargeAmountText != null) {
      if (showSurcharge) {
        surchargeAmountText.setText(tariffEndDateAndPrice.surchargeAmountFormatted);
        surchargeAmountText.setVisibility(View.VISIBLE);
      }
      else {
        surchargeAmountText.setVisibility(View.GONE);
      }
    }

    // When the location asks for it, any non-zero discount or surcharge hides the whole breakdown,
    // overriding the visibility set above, so only the after-discounts price stays visible.
    boolean hideOriginalPrice = tariffEndDateAndPrice.discountAmount != 0 && stay.location.hideOriginalPriceIfDiscounted;
    if (hideOriginalPrice) {
      if (discountLabel != null) {
        discountLabel.setVisibility(View.GONE);
      }
      if (discountAmountText != null) {
        discountAmountText.setVisibility(View.GONE);
      }

      if (surchargeLabel != null) {
        surchargeLabel.setVisibility(View.GONE);
      }
      if (surchargeAmountText != null) {
        surchargeAmountText.setVisibility(View.GONE);
      }

      if (originalPriceLabel != null) {
        originalPriceLabel.setVisibility(View.GONE);
      }
      if (priceText != null) {
        priceText.setVisibility(View.GONE);
      }
    }
    // The original price text is still filled when hidden, so it is correct if the row is shown
    // again.
    if (priceText != null) {
      priceText.setText(tariffEndDateAndPrice.priceFormatted);
    }
    if (priceAfterDiscountsText != null) {
      priceAfterDiscountsText.setText(tariffEndDateAndPrice.priceAfterDiscountsFormatted);
    }
    // A free extension relabels the confirm button; confirmExtend uses the same zero test to skip
    // payment.
    if (tariffEndDateAndPrice.priceAfterDiscounts == 0) {
      if (confirmButton != null) {
        confirmButton.setText(getString(R.string.GetParkingPermitActivity_update_button));
      }
    }
  }

  /**
   * Creates the extension without a payment method, used for a zero price or when a default method
   * is found; the reply goes to this activity's receivedResult.
   */
  private void createStay()
  {
    PayStayCreateRequest payStayCreateRequest = new PayStayCreateRequest();
    payStayCreateRequest.stayID = stay.stayID;
    payStayCreateRequest.tariffID = tariff.tariffID;
    payStayCreateRequest.multiplier = tariff.multiplier;
    payStayCreateRequest.duration = tariff.duration;

    // Kept in progressIndicator so receivedResult or errorHappened can release it.
    progressIndicator = LoadingDialog.showFor(this, findViewById(R.id.contentView));
    ApiClient client = new ApiClient();
    client.createPayStay(this, payStayCreateRequest.toString(), null, this);
  }

  /**
   * Builds the same request as createStay, plus the method returned by PaymentActivity.
   */
  private void createStayWithPayment(PaymentMethod payment)
  {
    PayStayCreateRequest payStayCreateRequest = new PayStayCreateRequest();
    payStayCreateRequest.paymentMethod = payment;
    payStayCreateRequest.stayID = stay.stayID;
    payStayCreateRequest.tariffID = tariff.tariffID;
    payStayCreateRequest.multiplier = tariff.multiplier;
    payStayCreateRequest.duration = tariff.duration;

    progressIndicator = LoadingDialog.showFor(this, findViewById(R.id.contentView));
    ApiClient client = new ApiClient();
    client.createPayStayWithPaymentMethod(this, payStayCreateRequest.toString(), null, this);
  }

  /**
   * RESULT_OK lets ExtendStayActivity close as well.
   */
  private void finishWithResult()
  {
    setResult(RESULT_OK);
    finish();
  }

  private void confirmExtend()
  {
    // Check for tariffEndDateAndPrice
    if (tariffEndDateAndPrice == null) {
      return;
    }
    // A zero price after discounts needs no payment, so the stay is created at once.
    if (tariffEndDateAndPrice.priceAfterDiscounts == 0) {
      createStay();
    }
    else {
      //Default payment method
      ApiClient client = new ApiClient();
      // Before creating a paid extension, the default payment method decides whether the user must
      // pick one.
      client.getDefaultPaymentMethod(this, ApiClient.findContentView(this), new ApiClient.ApiCallback() {

        @Override
        public void receivedResult(String result, ApiClient.ApiResult apiResult)
        {

          StandardResponse standardResponse = StandardResponse.fromJSONString(result);
          // Authentication failure or an error result ends here; any other result falls through to
          // the payment method check.
          switch (standardResponse.result) {
            case "AUTHENTICATION_FAILED":
              if (FingerprintGate.lockCallback != null) {
                FingerprintGate.lockCallback.logout();
              }
              return;
            case "ERROR":
              Toast.makeText(ExtendConfirmActivity.this, standardResponse.resultDescription, Toast.LENGTH_SHORT).show();
              return;
          }

          // The same JSON is read again as a PaymentMethod. When the user is logged in and the
          // result is not FAILED, the stay is created with no explicit method; otherwise the user
          // chooses one in PaymentActivity.
          standardResponse = PaymentMethod.fromJSONString(result);
          if (SessionState.isLoggedIn() && !standardResponse.result.equals("FAILED") && !standardResponse.equals("ERROR")) {
            //Default payment method found
            createStay();
          }
          else {
            //no default payment method
            openPaymentActivity();
          }
        }

        @Override
        public void errorHappened(String errorMessage, ApiClient.ApiResult apiResult)
        {
          // No progress dialog was opened for this lookup, so only the error dialog is shown.
          ErrorDialog.create(ExtendConfirmActivity.this, getString(R.string.ClickAPIErrorMessageSavedPayment)).show();
        }
      });
    }

  }

  /**
   * Request code 4857 ties the returned method to onActivityResult; EXTRA_SAVE_INPUT is passed as
   * false.
   */
  private void openPaymentActivity()
  {
    Intent intent = new Intent(this, PaymentActivity.class);
    intent.putExtra(PaymentActivity.EXTRA_SAVE_INPUT, false);
    startActivityForResult(intent, 4857);
  }

  @Override
  public void errorHappened(String errorMessage, ApiClient.ApiResult apiResult)
  {
    // Reached only through the create requests, which have already set progressIndicator.
    progressIndicator.allowDismiss();
    ErrorDialog.create(ExtendConfirmActivity.this, getString(R.string.PayStayCreateRestCallErrorMessage)).show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode) {
      default:
        super.onActivityResult(requestCode, resultCode, data);
        break;
      case 4857:
        // A cancelled payment screen leaves this activity open with nothing sent.
        if (resultCode != RESULT_OK) {
          break;
        }
        // PaymentActivity returns the chosen method as JSON in EXTRA_PAYMENT_METHOD.
        PaymentMethod paymentMethod = PaymentMethod.fromJSONString(data.getStringExtra(PaymentActivity.EXTRA_PAYMENT_METHOD));
        createStayWithPayment(paymentMethod);
        break;
    }
  }

  //region Buttons
  @Override
  public void onClick(View v)
  {
    switch (v.getId()) {
      case R.id.btnClose:
        finish();
        break;
      case R.id.btnConfirm:
        confirmExtend();
        break;
    }
  }
  //endregion Buttons

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    if (intent != null && intent.getExtras() != null) {
      Bundle extras = intent.getExtras();
      if (extras != null) {
        if (extras.containsKey("ARG_STAY")) {
          stay = (ActiveItem) extras.get("ARG_STAY");
        }
        if (extras.containsKey("ARG_TARIFF")) {
          tariff = (Tariff) extras.get("ARG_TARIFF");
        }
      }
    }
    // Without both extras there is nothing to price, so the activity closes before any layout is
    // set.
    if ((stay == null) || (tariff == null)) {
      finish();
      return;
    }

    setContentView(R.layout.activity_payment_extend_confirm);
    ActivityHelper.setupWindow(this);
    ActivityHelper.applyWindowInsets(findViewById(R.id.contentView));

    TextView zoneTextView = findViewById(R.id.zoneTextView);
    if (zoneTextView != null) {
      zoneTextView.setText(stay.location.locationCode);
    }
    TextView zoneDescTextView = findViewById(R.id.zoneDescTextView);
    if (zoneDescTextView != null) {
      zoneDescTextView.setText(stay.location.locationName);
    }
    TextView reg = findViewById(R.id.regText);
    if (reg != null) {
      reg.setText(stay.vehicle.VRM);
    }
    TextView descText = findViewById(R.id.descText);
    if (descText != null) {
      descText.setText(stay.vehicle.vehicleDescription);
    }
    TextView textTariff = findViewById(R.id.textTariff);
    if (textTariff != null) {
      // If getExtendString throws, the tariff line is hidden instead of stopping the screen.
      try {
        textTariff.setText(tariff.getExtendString(this));
      } catch (Exception ex) {
        textTariff.setVisibility(View.GONE);
      }
    }
    Button close = findViewById(R.id.btnClose);
    if (close != null) {
      close.setOnClickListener(this);
    }
    confirmButton = findViewById(R.id.btnConfirm);
    if (confirmButton != null) {
      confirmButton.setOnClickListener(this);
    }

    // These views are looked up before the price request is sent, so showPriceDetails can fill
    // them.
    discountLabel = findViewById(R.id.discountLabel);
    discountAmountText = findViewById(R.id.textDiscount);
    priceText = findViewById(R.id.textPrice);
    originalPriceLabel = findViewById(R.id.originalPriceLabel);
    priceAfterDiscountsText = findViewById(R.id.textPriceAfterDiscounts);
    surchargeAmountText = findViewById(R.id.surchargeAmountText);
    surchargeLabel = findViewById(R.id.surchargeLabel);

    //Get end date and price
    TariffEndDateAndPriceRequest tariffEndDateAndPriceRequest = new TariffEndDateAndPriceRequest();
    tariffEndDateAndPriceRequest.stayId = stay.stayID;
    tariffEndDateAndPriceRequest.tariffID = tariff.tariffID;
    tariffEndDateAndPriceRequest.durationMultiplier = tariff.multiplier;
    ApiClient client = new ApiClient();
    client.getTariffEndDateAndPrice(this, tariffEndDateAndPriceRequest.toString(), ApiClient.findContentView(this), new ApiClient.ApiCallback() {
      @Override
      public void receivedResult(String result, ApiClient.ApiResult apiResult)
      {
        // Only the matching result type is parsed. SUCCESS fills the price rows; ERROR and FAILED
        // show a toast and leave tariffEndDateAndPrice null, so confirm stays inert.
        if (apiResult == ApiClient.ApiResult.getTariffEndDateAndPrice) {
          TariffEndDateAndPriceResponse response = TariffEndDateAndPriceResponse.fromJSONString(result);
          switch (response.result) {
            case "SUCCESS":
              showPriceDetails(response);
              break;
            case "ERROR":
            case "FAILED":
              Toast.makeText(ExtendConfirmActivity.this, response.resultDescription, Toast.LENGTH_SHORT).show();
              break;
          }
        }
      }

      @Override
      public void errorHappened(String errorMessage, ApiClient.ApiResult apiResult)
      {
        ErrorDialog.create(ExtendConfirmActivity.this, getString(R.string.ExtendConfirmement_GetEndDate_RestCall_Error)).show();
      }
    });


  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId()) {
      // Up navigation closes the screen without setting a result.
      case android.R.id.home:
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Handles the reply to either create request; the progress dialog is released first, whatever
   * the outcome.
   */
  @Override
  public void receivedResult(String result, ApiClient.ApiResult apiResult)
  {
    progressIndicator.allowDismiss();
    StandardResponse response = StandardResponse.fromJSONString(result);
    switch (response.result) {
      case "AUTHENTICATION_FAILED":
        if (FingerprintGate.lockCallback != null) {
          FingerprintGate.lockCallback.logout();
        }
        return;
      case "ERROR":
      case "FAILED":
        // A missing description falls back to a generic toast.
        String message = response.resultDescription;
        if (message != null) {
          ErrorDialog.create(this, response.resultDescription).show();
        } else {
          Toast.makeText(this, R.string.ExtendConfirmement_GetEndDate_RestCall_Error, Toast.LENGTH_SHORT).show();
        }
        return;
    }


    // Any other result counts as success; pressing OK calls finishWithResult.
    MessageDialog.create(
            this,
            this::finishWithResult,
            getString(R.string.ClickPaymentResultSuccessful_Message),
            getString(R.string.ClickOK_Button)).show();
  }
}
