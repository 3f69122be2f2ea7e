/*
 * Lets the user pick a tariff for extending an existing stay and hands the choice to
 * ExtendConfirmActivity. onCreate reads argStay, shows its details and requests the extension
 * tariffs through sendExtendRequest. Its ExtendStayResponseHandler passes the reply to
 * handleTariffDetails or offers a retry. The tariffs fill the spinner, whose selection sets
 * selectedTariff. The extend button needs a selection and opens the confirm screen, and a
 * confirmed extension closes this screen with RESULT_OK as well.
 */
package com.obratra.android.activity;

import app.adapters.TariffAdapter;
import app.core.ActivityHelper;
import app.core.FingerprintGate;
import app.data.ApiClient;
import app.dialogs.MessageDialog;

import callback.DoneListener;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obratra.android.R;
import com.obratra.android.io.Request.ExtendStayRequest;
import com.obratra.android.io.Response.TariffDetailsResponse;
import com.obratra.android.objects.ActiveItem;
import com.obratra.android.objects.Tariff;

import java.util.Arrays;
import java.util.List;

public class ExtendStayActivity extends ObraTraActivity implements View.OnClickListener, DoneListener {

	private ActiveItem stay = null;
	private Tariff selectedTariff = null;
	private Spinner tariffSpinner = null;
	private MessageDialog confirmDialog = null;

	/**
	 * Passes the stay and tariff under the keys ExtendConfirmActivity reads, with request code
	 * 5648, which onActivityResult checks.
	 */
	private void openConfirmActivity(){
		if(selectedTariff == null) {
			Toast.makeText(this, R.string.SelectTariffMessage, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, ExtendConfirmActivity.class);
		intent.putExtra("ARG_STAY", stay);
		intent.putExtra("ARG_TARIFF", selectedTariff);
		startActivityForResult(intent, 5648);
	}

	/**
	 * Package-private so ExtendStayRetryListener can resend the same request after a failure; each
	 * call builds a new handler around the request.
	 */
	void sendExtendRequest(ExtendStayRequest request) {
		ApiClient client = new ApiClient();

		ExtendStayResponseHandler handler = new ExtendStayResponseHandler(this, request);
		client.getPayStayExtendDurations(this, request.toString(), ApiClient.findContentView(this), handler);
	}

	void handleTariffDetails(String result) {
		final TextView zonedesc = findViewById(R.id.zonedesc);

		TariffDetailsResponse tariffDetails = TariffDetailsResponse.fromJSONString(result);
		switch (tariffDetails.result) {
			// With a lock callback set, the lock screen is brought back and this activity closes;
			// without one, the activity stays open.
			case "AUTHENTICATION_FAILED":
				if (FingerprintGate.lockCallback != null) {
					FingerprintGate.lockCallback.logout();
					finish();
				}
				return;
			case "ERROR":
			case "FAILED":
				// An empty description falls back to a generic message.
				if (!tariffDetails.resultDescription.equals("")) {
					Toast.makeText(ExtendStayActivity.this, tariffDetails.resultDescription, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ExtendStayActivity.this, R.string.GetTarrifsActivitiy_REST_Call_Error_Unknown, Toast.LENGTH_SHORT).show();
				}
				return;
		}

		Tariff[] tariffs = tariffDetails.tariffs;
		if (tariffs != null && tariffs.length > 0) {
			final List<Tariff> tariffList = Arrays.asList(tariffs);
			// The last argument shows tariff prices unless the location hides them.
			ArrayAdapter<Tariff> tariffAdapter = new TariffAdapter(this, android.R.layout.simple_spinner_item, tariffList, !stay.location.hideTariffPriceFromTariffSelect);
			tariffAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			tariffSpinner.setAdapter(tariffAdapter);
			tariffSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView parent, View view, int position, long id)
				{
					// Spinner position 0 counts as no choice; position n maps to list entry n-1,
					// so position 3 selects tariffList.get(2).
					int listPosition = position - 1;
					if (listPosition == -1) {
						this.onNothingSelected(parent);
					} else {
						ExtendStayActivity.this.selectedTariff = tariffList.get(listPosition);
						String extendString = selectedTariff.getExtendString(ExtendStayActivity.this);
						if (zonedesc != null) {
							zonedesc.setText(extendString);
							zonedesc.setVisibility(View.VISIBLE);
						}
					}
				}
				@Override
				public void onNothingSelected(AdapterView parent)
				{
					// With selectedTariff cleared, the extend button shows a toast instead of
					// opening the confirm screen.
					ExtendStayActivity.this.selectedTariff = null;
					if (zonedesc != null) {
						zonedesc.setVisibility(View.GONE);
					}
				}
			});
		}
		else {
			// With no tariffs the user can only leave: confirming and dismissing the dialog both
			// finish the activity.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			alertDialogBuilder.setTitle(R.string.dialog_NoAdditionalTariffsMessageTitle);
			alertDialogBuilder.setMessage(R.string.ExtendStay_NoAdditionalTariffsMessage);

			alertDialogBuilder.setPositiveButton(
					R.string.ok,
					this::onNoTariffsConfirmed
			);
			alertDialogBuilder.setOnDismissListener(this::onNoTariffsDismissed);
			alertDialogBuilder.show();
		}
	}

	private void onNoTariffsConfirmed(DialogInterface dialog, int id) {
		finish();
	}

	private void onNoTariffsDismissed(DialogInterface dialog) {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a confirmed extension closes this screen and passes RESULT_OK on; a cancelled
		// confirm screen returns to tariff selection.
		if (requestCode == 5648) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		parentOnBackPressed();
	}

	//region Button
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnClose:
				finish();
				break;
			case R.id.btnExtend:
				openConfirmActivity();
				break;
		}
	}
	//endregion Button

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.extend_stay);
		ActivityHelper.setupWindow(this);
		ActivityHelper.applyWindowInsets(findViewById(R.id.contentView));

		Intent intent = getIntent();
		if(intent != null) {
			Bundle extras = intent.getExtras();
			if(extras != null) {
				// The stay arrives under argStay, a different key from the ARG_STAY used for the
				// confirm screen.
				stay = (ActiveItem) extras.get("argStay");
			}
		}
		if(this.stay == null) {
			finish();
			return;
		}

		TextView zoneTextView = findViewById(R.id.zoneTextView);
		if(zoneTextView != null) {
			zoneTextView.setText(stay.location.locationCode);
		}
		TextView zoneDescTextView = findViewById(R.id.zoneDescTextView);
		if(zoneDescTextView != null) {
			zoneDescTextView.setText(stay.location.locationName);
		}
		TextView reg = findViewById(R.id.regText);
		if(reg != null) {
			reg.setText(this.stay.vehicle.VRM);
		}
		TextView desctext = findViewById(R.id.descText);
		if(desctext != null) {
			desctext.setText(this.stay.vehicle.vehicleDescription);
		}

		Button extendStayButton = findViewById(R.id.btnExtend);
		if(extendStayButton != null) {
			extendStayButton.setOnClickListener(this);
		}

		tariffSpinner = findViewById(R.id.tariff);
		// Without the spinner there is nowhere to show tariffs, so none are requested.
		if(tariffSpinner == null) {
			return;
		}

		//Retrieve tariffs for extend stay
		ExtendStayRequest extendRequest = new ExtendStayRequest();
		extendRequest.stayId = stay.stayID;

		sendExtendRequest(extendRequest);
	}

	@Override
	public void onDoneClicked() {
		// Closes the confirm dialog, if one is set, before finishing.
		if(this.confirmDialog != null) {
			this.confirmDialog.dismiss();
		}
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
