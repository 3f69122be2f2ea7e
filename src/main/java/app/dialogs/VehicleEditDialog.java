/*
 * Adds a new vehicle, or edits, saves and retires an existing one, through ApiClient. A null
 * vehicle means add mode: the title says add, cancel is shown and disable is hidden; otherwise the
 * form is pre-filled and disable is shown instead. Save, disable and undo each serialise a Vehicle
 * with Gson, post it with saveVehicleDetail and route the reply by its result string: ERROR and
 * FAILED show a toast, AUTHENTICATION_FAILED logs out through FingerprintGate.lockCallback, and
 * any other value counts as success. A successful disable offers an undo snackbar that re-enables
 * the same vehicle.
 */
package app.dialogs;

import app.adapters.HintSpinnerAdapter;
import app.data.ApiClient;
import app.core.FingerprintGate;
import app.core.InputValidator;

import callback.NavigationController;
import callback.VehicleListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.obratra.android.R;
import com.obratra.android.io.Response.StandardResponse;
import com.obratra.android.objects.Vehicle;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;

public class VehicleEditDialog extends BaseDialog {

	/**
	 * Null in add mode; in edit mode disable and undo change this same object in place.
	 */
	private Vehicle vehicle = null;
	private final Activity activity;
	private final VehicleListener listener;
	/**
	 * The form views are looked up in onCreate, so the methods that read them work only after the
	 * dialog has been shown.
	 */
	private EditText vrmInput;
	private EditText modelInput;
	private Spinner makeSpinner;
	private Spinner colourSpinner;

	public VehicleEditDialog(Activity context, VehicleListener listener) {
		super(context);

		this.activity = context;
		this.listener = listener;
	}

	public VehicleEditDialog(Activity context, VehicleListener listener, Vehicle vehicle) {
		super(context);

		this.activity = context;
		this.listener = listener;
		this.vehicle = vehicle;
	}

	/**
	 * Reads the field after saveVehicle has written the normalised text back, so an entry made
	 * only of spaces counts as empty.
	 */
	private boolean hasVrm() {
		return !vrmInput.getText().toString().isEmpty();
	}

	/**
	 * The negative button's handler is empty because the alert closes itself on either button;
	 * only the positive button goes on to sendDisable.
	 */
	private void confirmDisable(Vehicle vehicle) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.fine_paying_text);

		builder.setMessage(R.string.on_pause);
		builder.setPositiveButton(R.string.pay_by_phone, (dialog, id) -> {
			onDisableConfirmed(vehicle, dialog, id);
		});
		builder.setNegativeButton(R.string.cancel, (dialog, id) -> {

		});

		// Create the AlertDialog
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void sendDisable(Vehicle vehicle) {
		// The save endpoint reads this flag; sendEnable later clears it and sets enableVehicle
		// instead.
		vehicle.disableVehicle = true;//flag the vehicle for retirement

		ApiClient client = new ApiClient();
		Gson gson = ApiClient.createGson();

		String json = gson.toJson(vehicle);
		// When the callback reports an error, an error dialog is shown and this dialog stays open.
		client.saveVehicleDetail(activity, json, ApiClient.findContentView(activity), new ApiClient.ApiCallback() {
			@Override
			public void errorHappened(String apiData, ApiClient.ApiResult result) {
				ErrorDialog errorDialog = ErrorDialog.create(activity, activity.getString(R.string.credits_issue));
				errorDialog.show();
			}

			@Override
			public void receivedResult(String apiData, ApiClient.ApiResult result) {
				StandardResponse standardResult = StandardResponse.fromJSONString(apiData);
				if (null != standardResult) {
					switch (standardResult.result) {
						case "ERROR":
						case "FAILED":
							Toast.makeText(activity, standardResult.resultDescription, Toast.LENGTH_SHORT).show();
							break;
						case "AUTHENTICATION_FAILED": {
							NavigationController nc = FingerprintGate.lockCallback;
							if (nc != null) nc.logout();
							break;
						}
						default:
							// On success the undo snackbar receives the same client and Gson, so
							// undo reuses them; then the listener is told to refresh and this
							// dialog closes while the snackbar stays up.
							showUndoSnackbar(client, gson);
							if (listener != null)
							{
								listener.refresh();
							}

							dismiss();
							break;
					}
				}
			}
		});
	}

	/**
	 * Undo flips both flags on the same vehicle that was just disabled; a reply whose resultCode
	 * is ENABLE is confirmed with a toast before the refresh and dismiss.
	 */
	private void sendEnable(ApiClient client, Gson gson) {
		vehicle.disableVehicle = false;
		vehicle.enableVehicle = true;

		String json = gson.toJson(vehicle);
		client.saveVehicleDetail(activity, json, ApiClient.findContentView(activity), new ApiClient.ApiCallback() {
			@Override
			public void errorHappened(String apiData, ApiClient.ApiResult result) {
			}

			@Override
			public void receivedResult(String apiData, ApiClient.ApiResult result) {
				StandardResponse standardResult = StandardResponse.fromJSONString(apiData);
				if (null != standardResult) {
					switch (standardResult.result) {
						case "ERROR":
						case "FAILED":
							Toast.makeText(getContext(), standardResult.resultDescription, Toast.LENGTH_SHORT).show();
							break;
						case "AUTHENTICATION_FAILED": {
							NavigationController nc = FingerprintGate.lockCallback;
							if (nc != null) nc.logout();
							break;
						}
						default:
							StandardResponse enableResponse = Vehicle.fromJSONString(apiData);
							if ((enableResponse != null) && (enableResponse.resultCode.equals("ENABLE"))) {
								Toast.makeText(activity, R.string.vehicle_enabled, Toast.LENGTH_SHORT).show();
							}

							if (listener != null) {
								listener.refresh();
							}

							dismiss();
							break;
					}
				}
			}
		});
	}

	private void onCancelClicked(View target) {
		dismiss();
	}

	private void onDisableConfirmed(Vehicle vehicle, DialogInterface innerDialog, int id) {
		sendDisable(vehicle);
	}

	private void onDisableClicked(View target) {
		confirmDisable(vehicle);
	}

	private void onSaveClicked(View target) {
		saveVehicle();
	}

	private void onUndoClicked(ApiClient client, Gson gson, View target) {
		sendEnable(client, gson);
	}

	private void showUndoSnackbar(ApiClient client, Gson gson) {
		// Anchored to the activity's htVehicleChecked view and not to this dialog's window, so the
		// snackbar outlives the dismiss that follows it.
		Snackbar sb = Snackbar.make(activity.findViewById(R.id.htVehicleChecked), R.string.vehicle_disabled, Snackbar.LENGTH_LONG);
		sb.setAction(R.string.undo, target -> onUndoClicked(client, gson, target));

		sb.setActionTextColor(activity.getColor(R.color.highlightTransBlue)).show();
	}

	private void saveVehicle() {
		//call API to save the vehicle
		String vrm = vrmInput.getText().toString().replaceAll(" ", "").toUpperCase();
		// Writing the value back shows the user the stored form and lets hasVrm test the
		// normalised text.
		vrmInput.setText(vrm);
		if (!hasVrm()) {
			Toast.makeText(activity, R.string.vrm_prompt, Toast.LENGTH_SHORT).show();
			return;
		}

		Vehicle vehicle = (Vehicle) NullableUtils.orElseGet(this.vehicle, Vehicle::new);
		vehicle.VRM = vrm;
		// Make and colour are stored as the text of the selected spinner item, which is the form
		// the indexOf pre-selection in onCreate looks up.
		vehicle.vehicleMake = makeSpinner.getSelectedItem().toString();
		vehicle.vehicleModel = modelInput.getText().toString();
		vehicle.vehicleColour = colourSpinner.getSelectedItem().toString();

		ApiClient client = new ApiClient();
		Gson gson = ApiClient.createGson();

		String json = gson.toJson(vehicle);
		client.saveVehicleDetail(getContext(), json, null, new ApiClient.ApiCallback() {
			@Override
			public void errorHappened(String apiData, ApiClient.ApiResult result) {
				ErrorDialog errorDialog = ErrorDialog.create(activity, activity.getString(R.string.save_error));
				errorDialog.show();
			}

			@Override
			public void receivedResult(String apiData, ApiClient.ApiResult result) {
				StandardResponse standardResult = StandardResponse.fromJSONString(apiData);
				if (null != standardResult) {
					switch (standardResult.result) {
						case "ERROR":
						case "FAILED":
							Toast.makeText(getContext(), standardResult.resultDescription, Toast.LENGTH_SHORT).show();
							break;
						case "AUTHENTICATION_FAILED": {
							NavigationController nc = FingerprintGate.lockCallback;
							if (nc != null) nc.logout();
							break;
						}
						default:
							// The reply is parsed as a Vehicle and passed to onVehicleAdded in
							// both add and edit mode.
							Vehicle newVehicle = Vehicle.fromJSONString(apiData);
							if (listener != null) {
								listener.onVehicleAdded(newVehicle);
							}
							dismiss();
							break;
					}
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vehicle_edit_dialog);

		// Clearing these flags lets the dialog's text fields take focus and bring up the soft
		// keyboard, which is then forced visible whenever the window gains focus.
		if (getWindow() != null) {
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
							WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}

		TextView addTitle = findViewById(R.id.htTitle);
		if (addTitle != null) {
			addTitle.setText((vehicle == null) ? getContext().getString(R.string.add_vehicle) :
					getContext().getString(R.string.string_edit_vehicle));
		}

		// Add action button on click listener
		Button cancelButton = findViewById(R.id.cancelButton);
		if (cancelButton != null) {
			cancelButton.setOnClickListener(this::onCancelClicked);
			// Add mode offers cancel and edit mode swaps it for disable, so the two buttons are
			// never shown together.
			cancelButton.setVisibility((vehicle == null ? View.VISIBLE : View.GONE));
		}

		Button disableButton = findViewById(R.id.disableButton);
		if (disableButton != null) {
			disableButton.setOnClickListener(this::onDisableClicked);
			disableButton.setVisibility((vehicle == null ? View.GONE : View.VISIBLE));
		}

		// Add action button on click listener
		Button saveButton = findViewById(R.id.saveButton);
		if (saveButton != null) {
			saveButton.setOnClickListener(this::onSaveClicked);
		}

		ImageView closeButton = findViewById(R.id.htBackButton);
		if (closeButton != null) {
			closeButton.setOnClickListener(target -> {
				dismiss();
			});
		}

		// The same lists go to the adapters and to the indexOf lookups at the end of onCreate, so
		// pre-selection searches exactly the list each adapter was given.
		String[] makesArray = getContext().getResources().getStringArray(R.array.vehicle_makes);
		ArrayList<String> makes = new ArrayList<>();
		Collections.addAll(makes, makesArray);

		makeSpinner = findViewById(R.id.vehicleMake);
		if (makeSpinner != null) {
			makeSpinner.setAdapter(new HintSpinnerAdapter(getContext(), R.layout.hint_spinner_item, makes));
		}

		String[] coloursArray = getContext().getResources().getStringArray(R.array.vehicle_colours);
		ArrayList<String> colours = new ArrayList<>();
		Collections.addAll(colours, coloursArray);

		colourSpinner = findViewById(R.id.vehicleColour);
		if (colourSpinner != null) {
			colourSpinner.setAdapter(new HintSpinnerAdapter(getContext(), R.layout.hint_spinner_item, colours));
		}

		TextView vrmPromptView = findViewById(R.id.vrm_prompt);
		vrmInput = findViewById(R.id.vrm);

		if (vrmInput != null) {
			vrmInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Hides the prompt while InputValidator accepts the text and shows it
					// otherwise; it also fires on the setText calls made during pre-fill and save.
					if (vrmPromptView == null) return;

					boolean vrmIsValid = InputValidator.isValidVrm(s.toString());

					int visibility = (vrmIsValid ? View.GONE : View.VISIBLE);
					vrmPromptView.setVisibility(visibility);
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
		}

		modelInput = findViewById(R.id.model);

		// Pre-fill runs last because it needs the spinner adapters and the text watcher in place;
		// setting the VRM here also updates the prompt.
		if (vehicle != null) {
			// An empty make or colour leaves the spinner on its default first item.
			if (!vehicle.vehicleMake.isEmpty()) {
				makeSpinner.setSelection(makes.indexOf(vehicle.vehicleMake));
			}

			if (!vehicle.vehicleColour.isEmpty()) {
				colourSpinner.setSelection(colours.indexOf(vehicle.vehicleColour));
			}

			vrmInput.setText(vehicle.VRM);
			modelInput.setText(vehicle.vehicleModel);
		}
	}
}
