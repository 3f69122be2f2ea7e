/*
 * Collects everything needed before a parking payment can proceed: the vehicle, the start day and
 * time, the tariff duration, reminder and notification choices and an optional EV charger. Each
 * choice is written into the PayStayCreateDetails object owned by the host PaymentFlow. The
 * Location arrives as a parcelable argument, and onCreateView wires the listeners. Changing the
 * day, the time or the charger calls getDurations, which posts the details and fills the duration
 * spinner through handleResult. Choosing a tariff or vehicle calls checkDiscounts, which fetches
 * the end date and price. Continue runs payNow, and only the following discount response advances
 * to the PayNow step. The host activity is expected to implement PaymentFlow, because onCreate and
 * onCreateView call the callback without a null check.
 */
package com.obratra.android.fragment;

import app.adapters.TariffAdapter;
import app.adapters.VehicleSpinnerAdapter;

import app.dialogs.VehicleEditDialog;
import app.dialogs.ErrorDialog;

import app.data.ApiClient;

import callback.VehicleListener;


import app.data.MerchantLoader;

import app.dialogs.ConfirmDialog;
import app.dialogs.RetryDialog;

import app.core.FingerprintGate;
import app.core.InputValidator;
import app.core.NamedValue;
import app.core.Prefs;
import app.core.SessionState;

import callback.PaymentFlow;
import callback.NavigationController;
import callback.RetryListener;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obratra.android.R;
import com.obratra.android.io.Request.LocationRequest;
import com.obratra.android.io.Request.TariffEndDateAndPriceRequest;
import com.obratra.android.io.Response.StandardResponse;
import com.obratra.android.io.Response.TariffDetailsResponse;
import com.obratra.android.io.Response.TariffEndDateAndPriceResponse;
import com.obratra.android.objects.Alert;
import com.obratra.android.objects.DeviceInfo;
import com.obratra.android.objects.EVCharger;
import com.obratra.android.objects.Location;
import com.obratra.android.objects.PayStayCreateDetails;
import com.obratra.android.objects.Tariff;
import com.obratra.android.objects.Vehicle;
import com.obratra.android.ui.VehicleSpinner;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * PayStayCreateFragment is used to display all the fields that must be completed before payment can
 * take place.  It is made up of a combination of EditTexts, Buttons and Views and displays
 * information from a passed in Location object.
 */
public class PayStayCreateFragment extends Fragment {

	private static final String TAG = "ObraTra.PayStayCreateFragment";

	/**
	 * Bundle key under which newInstance stores the Location and onCreate reads it back.
	 */
	private static final String ARG_LOCATION = "Location";

	/**
	 * Request tag handed to MerchantLoader.loadData; the vehicles callback in displayUserVehicles
	 * ignores any result whose requestResult differs from it.
	 */
	private static final String VEHICLE_LIST_GET = "GetVehicleList";
	/**
	 * Product codes for the price request: checkDiscounts sends CASHLESS for logged-in users and
	 * CASHLESSCASUAL otherwise.
	 */
	private static final String DISCOUNT_REQUEST_PRODUCT_CASHLESS = "CASHLESS";
	private static final String DISCOUNT_REQUEST_PRODUCT_CASHLESS_CASUAL = "CASHLESSCASUAL";

	/**
	 * One request object reused for every price check. startDay and EVChargerID are set by the day
	 * and EV listeners; the other fields are refilled in checkDiscounts just before each send.
	 * vehicleID is written only when a spinner vehicle is chosen.
	 */
	private final TariffEndDateAndPriceRequest discountRequest = new TariffEndDateAndPriceRequest();
	/**
	 * Starts as the argument copy and is replaced by the server's fuller copy once
	 * getLocationDetails succeeds.
	 */
	private Location location = null;
	private PaymentFlow payStayCreateCallback;

	/**
	 * Records the reminder switch state at the moment enableReminderOption forces it off, so a
	 * later tariff that permits reminders can switch it back on.
	 */
	private boolean checkReminderBackOn = false;
	/**
	 * Set by payNow so that the next successful price response either shows the blocked dialog or
	 * moves to the PayNow step; the response handler clears it afterwards.
	 */
	private boolean inputComplete = false;
	/**
	 * True while a no-tariff or next-tariff dialog is open; the day spinner and time picker skip
	 * getDurations meanwhile, so a new request cannot raise a second dialog over the first.
	 */
	private boolean isTariffAlertShowing = false;
	/**
	 * Guards getDurations while showNextTariff applies the suggested day and time, so that a
	 * single refresh happens once both values are set.
	 */
	private boolean manuallySettingDateTime = false;
	/**
	 * Whether the start time row should show: true when the location allows time selection and the
	 * chosen day value is not -1; the EV listener also hides the row whenever a charger is used.
	 */
	private boolean displayTime = false;

	/**
	 * Last day, hour and minute for ordinary parking, restored when the user switches from EV back
	 * to ordinary parking; the hour and minute start at zero and only the time picker updates
	 * them.
	 */
	private int lastDay = 0;
	private int lastHour = 0;
	private int lastMinute = 0;
	private VehicleSpinner vehicleSpinner = null;
	private Spinner durationSpinner = null;
	private Spinner whenSpinner = null;
	private Tariff selectedTariff = null;
	private TextView timeDisplay = null;
	private TextView mobileLabel = null;
	private TextView mobileLabel2 = null;
	private TextView expiryTime = null;
	private TextView labelReminderPrice = null;
	private TextView whenLabel = null;
	private TextView tariffMessage = null;
	private EditText vehicleEditText = null;
	private EditText mobileEditText = null;
	private FrameLayout informationCarouselFragment = null;
	private SwitchCompat reminderSwitch = null;
	private RadioGroup evActive = null;

	/**
	 * Vehicles from the latest list load. Spinner row 0 is a header, so spinner item id n maps to
	 * displayedVehicles[n - 1].
	 */
	private Vehicle[] displayedVehicles = null;


	/**
	 * Creates the fragment with the location stored under ARG_LOCATION for onCreate to read.
	 */
	public static PayStayCreateFragment newInstance(Location location) {
		PayStayCreateFragment fragment = new PayStayCreateFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_LOCATION, location);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Keeps this instance, and with it the state fields above, across configuration changes;
		// the callback is only captured when the host implements PaymentFlow.
		setRetainInstance(true);

		if (context instanceof PaymentFlow) {
			payStayCreateCallback = (PaymentFlow) context;
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Copies the location's id, code and name into the shared details. getDurations later
		// refuses to send a request while locationID is zero or negative.
		if (getArguments() != null) {
			if (this.getArguments().containsKey(ARG_LOCATION)) {
				this.location = this.getArguments().getParcelable(ARG_LOCATION);
			}
			if (this.location != null) {
				payStayCreateCallback.getCreateDetails().locationID = location.locationID;
				payStayCreateCallback.getCreateDetails().locationCode = location.locationCode;
				payStayCreateCallback.getCreateDetails().locationDescription = location.locationName;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		final View root = inflater.inflate(R.layout.fragment_pay_stay_new, container, false);
		setHasOptionsMenu(true);


		TextView locationTitle = root.findViewById(R.id.locationTitleLabel);
		if (locationTitle != null) {
			// location is dereferenced directly here, so the fragment must be created through
			// newInstance with a non-null location.
			locationTitle.setText(location.locationCode);
		}
		TextView locationDescription = root.findViewById(R.id.locationDescriptionLabel);
		if (locationDescription != null) {
			locationDescription.setText(location.locationName);
		}



		vehicleSpinner = root.findViewById(R.id.vehicleSpinner);
		if (vehicleSpinner != null) {
			vehicleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Any vehicle change re-runs the price check; checkDiscounts itself returns
					// early until both a tariff and a vehicle are set.
					checkDiscounts();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			// Tapping the spinner while it has no vehicles opens the add-vehicle dialog instead.
			vehicleSpinner.setEmptyClickAction(this::showAddVehicleDialog);
		}

		durationSpinner = root.findViewById(R.id.duration_spinner);

		timeDisplay = root.findViewById(R.id.timedisplay);

		mobileLabel = root.findViewById(R.id.mobilelabel);
		mobileLabel2 = root.findViewById(R.id.mobilelabel2);

		expiryTime = root.findViewById(R.id.expiryTime);

		labelReminderPrice = root.findViewById(R.id.labelreminderprice);

		mobileEditText = root.findViewById(R.id.mobileEditText);

		reminderSwitch = root.findViewById(R.id.reminderSwitch);

		if (reminderSwitch != null) {
			reminderSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
				// Display/hide the mobile number fields if
				// we aren't a logged in user with a full account.
				if (!SessionState.isLoggedIn() || !SessionState.hasFullAccount(getContext())) {

					int vis = isChecked ? View.VISIBLE : View.GONE;

					mobileLabel.setVisibility(vis);
					mobileLabel2.setVisibility(vis);
					mobileEditText.setVisibility(vis);
				}
				payStayCreateCallback.getCreateDetails().SMSReminder = isChecked;
			});

			if (SessionState.isLoggedIn()) {
				// Logged-in users start from their saved choices: reminders default to off and
				// active-stay notifications default to on.
				boolean remindersOptIn = Prefs.getBooleanPreference(getActivity(), "PREFERENCE_REMINDER", false);
				reminderSwitch.setChecked(remindersOptIn);
			}
		}


		SwitchCompat notificationSwitch = root.findViewById(R.id.notificationSwitch);
		if (notificationSwitch != null) {
			notificationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
				payStayCreateCallback.getCreateDetails().notification = isChecked;
			});

			if (SessionState.isLoggedIn()){
				boolean notificationsOptIn = Prefs.getBooleanPreference(getActivity(), "PREFERENCE_NOTIFICATION_ACTIVE_STAY", true);
				notificationSwitch.setChecked(notificationsOptIn);
			}
		}


		ImageView imageEV = root.findViewById(R.id.image_ev);
		if (imageEV != null) {
			imageEV.setVisibility(location.hasEVChargers ? View.VISIBLE : View.GONE);
		}


		// The default start is 90 seconds ahead of now. For example, at 14:58:45 this gives
		// 15:00:15, so hourOfDay becomes 15 and minute 0.
		Calendar now = Calendar.getInstance();
		now.add(Calendar.SECOND, 90);

		final PayStayCreateDetails createDetails = payStayCreateCallback.getCreateDetails();
		createDetails.hourOfDay = now.get(Calendar.HOUR_OF_DAY);
		createDetails.minute = now.get(Calendar.MINUTE);

		// Formats the default time into createDetails.timeString and the time label.
		displayStartTime();


		Button add = root.findViewById(R.id.buttonAdd);
		if (add != null) {
			add.setOnClickListener(v -> showAddVehicleDialog());
		}

		TextView warning = root.findViewById(R.id.registrationInputWarning);

		vehicleEditText = root.findViewById(R.id.vehicleEditText);
		if (vehicleEditText != null) {
			// Losing focus on the free-text registration triggers the price check, which needs a
			// non-empty registration.
			vehicleEditText.setOnFocusChangeListener((v, hasFocus) -> {
				if (!hasFocus) {
					checkDiscounts();
				}
			});

			// Validate the registration 2 seconds after the last change
			final Timer[] checkRegInput = {null};
			// The one-element array lets the anonymous watcher replace the timer it shares with
			// later keystrokes.
			vehicleEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Each keystroke cancels the pending check, so only the edit followed by 2000
					// ms of quiet is validated.
					if (checkRegInput[0] != null) {
						checkRegInput[0].cancel();
						checkRegInput[0] = null;
					}

					checkRegInput[0] = new Timer();
					checkRegInput[0].schedule(new TimerTask() {
						@Override
						public void run() {
							String vrm = vehicleEditText.getText().toString();
							// An empty field hides the warning; a non-empty, invalid registration
							// shows it.
							int vis = vrm.isEmpty() || InputValidator.isValidVrm(vrm) ? View.GONE : View.VISIBLE;
							if (warning != null && getActivity() != null) {
								// TimerTask runs on a background thread, so the visibility change
								// is posted to the UI thread, and only while the fragment still
								// has an activity.
								getActivity().runOnUiThread(() -> warning.setVisibility(vis));
							}
						}
					}, 2000);
				}
				@Override
				public void afterTextChanged(Editable s) { }
			});
		}

		TextView vehicleDetails = root.findViewById(R.id.vehicleDetails);
		TextView vehicleDetailsSpinner = root.findViewById(R.id.vehicleDetailsSpinner);

		Button btnConfirm = root.findViewById(R.id.button_continue);
		Button btnCancel = root.findViewById(R.id.buttonCancel);
		TextView payStayTimeLabel = root.findViewById(R.id.payStayTimeLabel);

		if (btnConfirm != null) {
			btnConfirm.setOnClickListener(v -> payNow());
		}
		if (btnCancel != null) {
			btnCancel.setOnClickListener(v -> callOnClickCancel());
		}

		whenLabel = root.findViewById(R.id.whenLabel);
		tariffMessage = root.findViewById(R.id.tariffMessage);
		whenSpinner = root.findViewById(R.id.whenSpinner);
		if (getContext() != null && whenSpinner != null) {
			ArrayAdapter<NamedValue> weekdayAdapter = new ArrayAdapter<>(
					getContext(), R.layout.custom_spinner, R.id.spinnerText, location.getWhenOptions(getContext()));

			whenSpinner.setAdapter(weekdayAdapter);
			whenSpinner.setSelection(location.getWhenOptions(getContext()).size() -1);
			whenSpinner.setSelection(location.getWhenIndex(getContext()));
			whenSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The option value goes to both the details and the price request. A value of
					// -1 hides the time row and makes checkDiscounts send the current device time
					// instead of the displayed time.
					int value = (Integer) ((NamedValue) parent.getSelectedItem()).value;

					if (location.allowTimeSelection){
						displayTime = value != -1;
						int vis = displayTime ? View.VISIBLE : View.GONE;
						payStayTimeLabel.setVisibility(vis);
						timeDisplay.setVisibility(vis);
					}

					payStayCreateCallback.getCreateDetails().startDay = value;
					discountRequest.startDay = value;

					lastDay = value;

					// While a tariff dialog is open, a day change is recorded but the durations
					// and price are not refreshed.
					if (!isTariffAlertShowing) {
						getDurations();
						checkDiscounts();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// With nothing selected, the start day falls back to -1 and the time row is
					// hidden before the durations are reloaded.
					payStayCreateCallback.getCreateDetails().startDay = -1;
					payStayTimeLabel.setVisibility(View.GONE);
					timeDisplay.setVisibility(View.GONE);
					getDurations();
				}
			});
		}

		if (durationSpinner != null) {
			durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Spinner row n is looked up as item n - 1. Row 0 is routed to
					// onNothingSelected, which resets the tariff fields to zero.
					position -= 1; // Because there is an extra view at the top

					// Don't allow selecting the spinner title row at index 0
					if (position == -1) {
						onNothingSelected(parent);
						return;
					}

					Tariff tariff = (Tariff) durationSpinner.getItemAtPosition(position);
					// selectedTariff is what lets checkDiscounts proceed; every tariff value the
					// payment needs is copied into the shared details.
					selectedTariff = tariff;
					payStayCreateCallback.getCreateDetails().tariffID = tariff.tariffID;
					payStayCreateCallback.getCreateDetails().tariffTimeString = tariff.timeString();
					payStayCreateCallback.getCreateDetails().tariffEndDateTime = tariff.endDateTime;
					payStayCreateCallback.getCreateDetails().tariffValue = tariff.tariffValue;
					payStayCreateCallback.getCreateDetails().SMSReminderFee = tariff.SMSReminderFee;
					payStayCreateCallback.getCreateDetails().processingFee = tariff.processingFee;
					payStayCreateCallback.getCreateDetails().duration = tariff.duration;

					String expiringText = tariff.getExtendString(getContext());

					expiryTime.setText(expiringText);
					expiryTime.setVisibility(View.VISIBLE);

					// Reminder visibility is decided first, because enableReminderOption may
					// switch the reminder off and the price request reads the switch.
					enableReminderOption(tariff);
					setReminderLabel(tariff.SMSReminderFeeFormatted);

					checkDiscounts();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					payStayCreateCallback.getCreateDetails().tariffID = 0;
					payStayCreateCallback.getCreateDetails().tariffTimeString = "";
					payStayCreateCallback.getCreateDetails().tariffEndDateTime = null;
					payStayCreateCallback.getCreateDetails().tariffValue = new BigDecimal(0);
					payStayCreateCallback.getCreateDetails().SMSReminderFee = new BigDecimal(0);
					payStayCreateCallback.getCreateDetails().processingFee = new BigDecimal(0);
					payStayCreateCallback.getCreateDetails().duration = 0;

					expiryTime.setVisibility(View.GONE);

					if (labelReminderPrice != null) {
						// Without a tariff, the reminder label falls back to the plain text that
						// carries no price.
						labelReminderPrice.setText(getString(R.string.label_remind_by_text));
					}

					checkDiscounts();
				}
			});
		}

		if (timeDisplay != null) {
			timeDisplay.setOnClickListener(v -> selectStartTime());
		}


		// Users without a full account type a registration; full-account users pick from their
		// saved vehicles, which are loaded with no preferred vehicle.
		if (!SessionState.isLoggedIn() || !SessionState.hasFullAccount(getContext())) {
			vehicleEditText.setVisibility(View.VISIBLE);
			vehicleDetails.setVisibility(View.VISIBLE);
			vehicleSpinner.setVisibility(View.GONE);
			vehicleDetailsSpinner.setVisibility(View.GONE);
			if (add != null) {
				add.setVisibility(View.GONE);
			}
		} else {
			displayUserVehicles(null);

			vehicleSpinner.setVisibility(View.VISIBLE);
			vehicleDetailsSpinner.setVisibility(View.VISIBLE);
			if (add != null) {
				add.setVisibility(View.VISIBLE);
			}
			vehicleEditText.setVisibility(View.GONE);
			vehicleDetails.setVisibility(View.GONE);
		}

		informationCarouselFragment = root.findViewById(R.id.informationCarouselFragment);
		// Location details are only fetched when the carousel container is in the layout, since
		// their only use here is the carousel.
		if (informationCarouselFragment != null){
			getLocationDetails();
		}


		// The EV section is set up only for locations that have chargers.
		if (location.hasEVChargers){
			TextView evLabel1 = root.findViewById(R.id.evlabel1);
			if (evLabel1 != null) {
				evLabel1.setVisibility(View.VISIBLE);
			}
			TextView evLabel2 = root.findViewById(R.id.evlabel2);
			if (evLabel2 != null) {
				evLabel2.setVisibility(View.VISIBLE);
			}

			evActive = root.findViewById(R.id.evActive);
			if (evActive != null) {

				// A one-element array is used because the index is assigned after declaration in
				// the loop below and is then read inside the lambda.
				int[] evInitialIndex = {-1};
				String paymentRefEV = "";
				if (payStayCreateCallback != null){
					paymentRefEV = payStayCreateCallback.getPaymentReference();
				}

				// A payment reference that equals a charger's deep-link ID preselects that
				// charger; if several chargers match, the last match overwrites the earlier ones.
				if (paymentRefEV != null && !paymentRefEV.isEmpty()) {
					for (EVCharger charger : location.EVChargers){
						if (charger.getDeepLinkID().equals(paymentRefEV)) {
							evInitialIndex[0] = Arrays.asList(location.EVChargers).indexOf(charger);
						}
					}
				}

				// Using a charger sends start day -1 and a time of 00:00. Switching back restores
				// lastDay, lastHour and lastMinute, clears the charger and reloads the durations.
				evActive.setOnCheckedChangeListener((group, checkedId) -> {
					boolean usingEV = checkedId == R.id.usingEV;

					if (usingEV) {
						createDetails.startDay = -1;
						createDetails.hourOfDay = 0;
						createDetails.minute = 0;
						discountRequest.startDay = -1;

					} else {
						createDetails.EVChargerID = 0;

						int startDay = lastDay;
						createDetails.startDay = startDay;
						createDetails.hourOfDay = lastHour;
						createDetails.minute = lastMinute;
						discountRequest.startDay = startDay;

						getDurations();
					}

					int vis = usingEV ? View.VISIBLE : View.GONE;
					int nonVis = usingEV ? View.GONE : View.VISIBLE;

					TextView selectText = root.findViewById(R.id.evlabel3);
					if (selectText != null) {
						selectText.setVisibility(vis);
					}

					Spinner evSpinner = root.findViewById(R.id.evSpinner);
					// The charger adapter and listener are rebuilt on every toggle. The listener
					// reads usingEV as it was when the toggle happened, so a charger selection
					// only takes effect in EV mode.
					if (getContext() != null && evSpinner != null) {
						ArrayAdapter<EVCharger> evAdapter = new ArrayAdapter<>(
								getContext(), R.layout.custom_spinner, R.id.spinnerText, location.EVChargers);

						evSpinner.setAdapter(evAdapter);
						evSpinner.setVisibility(vis);
						evSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
								// The spinner position indexes location.EVChargers directly,
								// because this adapter has no header row.
								int evChargerID = location.EVChargers[position].getEVChargerID();
								if (usingEV) {
									discountRequest.EVChargerID = evChargerID;
									createDetails.EVChargerID = evChargerID;
									getDurations();
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});

						// A preselected charger locks the spinner and hides the EV choice. If the
						// selection throws, an error dialog is shown and the host activity is
						// finished.
						if (evInitialIndex[0] != -1) {
							try {
								evSpinner.setSelection(evInitialIndex[0], true);
								evSpinner.setEnabled(false);

								evActive.setVisibility(View.GONE);
								if (evLabel2 != null) {
									evLabel2.setVisibility(View.GONE);
								}
								if (evLabel1 != null) {
									evLabel1.setVisibility(View.GONE);
								}

							} catch (Exception e) {
								ErrorDialog.create(getContext(), getString(R.string.payment_reference_error_message)).show();
								if (getActivity() != null) {
									getActivity().finish();
								}
							}
						}
					}

					// Clears the charger id from both the price request and the details, so
					// ordinary parking never carries a stale charger.
					if (!usingEV){
						discountRequest.EVChargerID = 0;
						payStayCreateCallback.getCreateDetails().EVChargerID = 0;
					}

					if (whenLabel != null) {
						whenLabel.setVisibility(nonVis);
					}

					if (whenSpinner != null) {
						whenSpinner.setVisibility(nonVis);
					}

					// The time row shows only for ordinary parking, and only when the chosen day
					// allows a time.
					int timeVis = !usingEV && displayTime ? View.VISIBLE : View.GONE;

					if (payStayTimeLabel != null) {
						payStayTimeLabel.setVisibility(timeVis);
					}

					if (timeDisplay != null) {
						timeDisplay.setVisibility(timeVis);
					}
				});


				// Checking the EV button fires the listener above, which builds the charger
				// spinner and applies the preselection. A reference that matched no charger only
				// produces a short error toast.
				if (evInitialIndex[0] != -1) {
					AppCompatRadioButton rb = root.findViewById(R.id.usingEV);
					if (rb != null) {
						rb.setChecked(true);
					}
				} else {
					if (paymentRefEV != null && !paymentRefEV.isEmpty()) {
						Toast.makeText(getContext(), getString(R.string.payment_reference_error_message), Toast.LENGTH_SHORT).show();
					}
					evActive.setVisibility(View.VISIBLE);
				}
			}
		}


		ImageView systemIcon = root.findViewById(R.id.systemIcon);
		if (getActivity() != null){
			// Lets Alert look for system messages and show them through the activity's fragment
			// manager.
			Alert.checkSystemMessages(getActivity(), getActivity().getSupportFragmentManager());
		}


		return root;
	}


	@Override
	public void onDetach() {
		super.onDetach();
		// After detaching, the methods that check the callback return early instead of using a
		// released host.
		payStayCreateCallback = null;
	}

	private void callOnClickCancel() {
		// Moves the flow to its cancel-confirmation step; does nothing once detached.
		if(payStayCreateCallback == null) return;
		payStayCreateCallback.setPaymentStep(PaymentFlow.PaymentStep.ConfirmCancel);
	}

	/**
	 * Sends a price request for the current tariff and vehicle. It returns silently without a
	 * context, without a tariff, or while no vehicle is chosen or typed. The response is stored
	 * through the callback; it advances the flow only when payNow has set inputComplete.
	 */
	private void checkDiscounts() {
		if (getContext() == null) return;
		if (selectedTariff == null) return;

		if (SessionState.isLoggedIn() && SessionState.hasFullAccount(getContext())) {
			// Item id 0 is the spinner's header row, meaning no vehicle has been picked.
			if (vehicleSpinner.getSelectedItemId() == 0) {
				return;
			}
		} else {
			String vehicleReg = vehicleEditText.getText().toString();
			if (vehicleReg.isEmpty()) {
				return;
			}
		}

		discountRequest.productCode = SessionState.isLoggedIn() ? DISCOUNT_REQUEST_PRODUCT_CASHLESS : DISCOUNT_REQUEST_PRODUCT_CASHLESS_CASUAL;
		discountRequest.locationID = location.locationID;
		discountRequest.tariffID = selectedTariff.tariffID;
		discountRequest.durationMultiplier = selectedTariff.multiplier;

		if (SessionState.isLoggedIn() && SessionState.hasFullAccount(getContext())) {
			if (vehicleSpinner.getSelectedItemId() > 0) {
				// Item id n maps to displayedVehicles[n - 1]; for example, id 3 selects
				// displayedVehicles[2]. toIntExact throws ArithmeticException if the id exceeds
				// the int range.
				int position = Math.toIntExact(vehicleSpinner.getSelectedItemId() - 1);
				Vehicle selectedVehicle = displayedVehicles[position];

				discountRequest.vehicleID = selectedVehicle.vehicleID;
				discountRequest.VRM = selectedVehicle.VRM;
			}
		} else {
			// Free-text registrations are trimmed and upper-cased, so " ab12 cde " is sent as
			// "AB12 CDE", with the inner space kept.
			discountRequest.VRM = vehicleEditText.getText().toString().trim().toUpperCase();
		}

		discountRequest.reminder = reminderSwitch.isChecked();

		// Start day -1 (immediate start, EV mode or nothing selected) sends the current device
		// time in the app's time format; any other day sends the time shown on screen.
		if (discountRequest.startDay != -1) {
			discountRequest.timeString = timeDisplay.getText().toString();
		} else {
			Format formatter = new SimpleDateFormat(getString(R.string.date_format_time), DeviceInfo.getApplicationLocale(getContext()));
			discountRequest.timeString = formatter.format(new Date().getTime());
		}

		ApiClient apiClient = new ApiClient();
		apiClient.getTariffEndDateAndPrice(getContext(), discountRequest.toString(), ApiClient.findContentView(getActivity()), new ApiClient.ApiCallback() {

			@Override
			public void receivedResult(String result, ApiClient.ApiResult apiResult) {
				TariffEndDateAndPriceResponse discountResponse = TariffEndDateAndPriceResponse.fromJSONString(result);
				if (discountResponse != null) {
					switch (discountResponse.result) {
						case "ERROR":
						case "FAILED":
							// Server-side failures surface the server's own description and leave
							// inputComplete set.
							Toast.makeText(getContext(), discountResponse.resultDescription, Toast.LENGTH_SHORT).show();
							break;

						case "AUTHENTICATION_FAILED":
							// An authentication failure logs the user out through the globally
							// registered lock callback, when one exists.
							NavigationController lockCallback = FingerprintGate.lockCallback;
							if (lockCallback != null) {
								lockCallback.logout();
							}
							break;

						default:
							if (getContext() != null && payStayCreateCallback != null) {
								payStayCreateCallback.setTariffEndDateAndPrice(discountResponse);

								// Only a price check started by payNow continues the flow. A
								// blocked resource shows a non-cancelable dialog instead of the
								// payment step.
								if (inputComplete) {
									if (discountResponse.isBlocked) {
										ConfirmDialog alert = ConfirmDialog.createWithButtons(getContext(), discountResponse.blockedResourceTitle, discountResponse.blockedResourceBody, ConfirmDialog.ButtonSet.Ok);
										alert.setCancelable(false);
										alert.show();
									} else {
										payStayCreateCallback.setPaymentStep(PaymentFlow.PaymentStep.PayNow);
									}
									// Cleared so that later price checks from selection changes do
									// not advance the flow on their own.
									inputComplete = false;
								}
							}
					}
				}
			}

			@Override
			public void errorHappened(String result, ApiClient.ApiResult apiResult) {
				if (getContext() == null) return;

				// Any transport error is shown as one generic price-lookup error dialog.
				String message = getContext().getString(R.string.payment_discount_error);

				ErrorDialog.create(getContext(), message).show();
			}
		});
	}

	/**
	 * Replaces the carousel child fragment with one built from the location's comments. Because
	 * the transaction is added to the back stack, Back removes it again. commit throws
	 * IllegalStateException once state has been saved, and that case is dropped.
	 */
	private void displayInformation(Location location) {
		if (informationCarouselFragment == null) return;

		Fragment carousel = InformationCarouselFragment.newInstance(location.comments);
		try {
			FragmentManager fragmentManager = getChildFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.informationCarouselFragment, carousel);
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		} catch (IllegalStateException e) {
			// ignored
		}
	}

	/**
	 * Builds today's calendar at the stored hour and minute and formats it with the app's time
	 * format. Locations without time selection always get "00:00", whatever the stored time.
	 */
	private void displayStartTime() {
		if (getContext() == null) return;
		if (timeDisplay == null) return;
		if(payStayCreateCallback == null) return;

		PayStayCreateDetails createDetails = payStayCreateCallback.getCreateDetails();

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, createDetails.hourOfDay);
		cal.set(Calendar.MINUTE, createDetails.minute);

		DateFormat formatter = new SimpleDateFormat(getString(R.string.date_format_time), DeviceInfo.getApplicationLocale(getContext()));

		if (!location.allowTimeSelection) {
			createDetails.timeString = "00:00";
		} else {
			createDetails.timeString = formatter.format(cal.getTime());
		}

		timeDisplay.setText(createDetails.timeString);
	}

	/**
	 * Deletes the cached vehicle data, then loads the list and fills the spinner. Selection order:
	 * a newly added vehicle matched by VRM; otherwise a sole vehicle; otherwise the previously
	 * used registration when that preference is on (default on).
	 */
	private void displayUserVehicles(final Vehicle newlyAddedVehicle) {

		MerchantLoader.deleteCacheFile(getContext(), MerchantLoader.MerchantDataType.Vehicles);

		MerchantLoader.VehiclesCallback vehiclesCallback = (vehicles, requestResult) -> {

			if (VEHICLE_LIST_GET.equals(requestResult)) {

				// The list is stored before the context check, so index lookups stay consistent
				// even if the view is gone.
				displayedVehicles = vehicles;

				if (getContext() == null) {
					return;
				}

				vehicleSpinner.setAdapter(new VehicleSpinnerAdapter(getContext(), R.layout.vehicle_spinner_item, displayedVehicles));

				if (newlyAddedVehicle != null){
					for (int i = 0; i < vehicles.length; i++) {
						if (vehicles[i].VRM.equals(newlyAddedVehicle.VRM)) {
							try {
								// Spinner positions are offset by one for the header row; a
								// failing setSelection is ignored and leaves the default row.
								vehicleSpinner.setSelection(i + 1);
							} catch (Exception e) {
								// ignored
							}
							break;
						}
					}
				} else if (vehicles.length == 1) {
					vehicleSpinner.setSelection(1);

				} else {

					boolean keepLastVehicle = Prefs.getBooleanPreference(getContext(), "PREFERENCE_PREVIOUS_VEHICLE", true);

					if (keepLastVehicle) {
						String vehicleReg = Prefs.getStringPreference(getContext(), "PREFERENCE_PREVIOUS_VEHICLE_REG", "");

						if (!vehicleReg.isEmpty()) {
							for (int i = 0; i < vehicles.length; i++) {
								if (vehicles[i].VRM.equals(vehicleReg)) {
									try {
										vehicleSpinner.setSelection(i + 1);
									} catch (Exception e) {
										// ignored
									}
									break;
								}
							}
						}
					}
				}
			}
		};

		MerchantLoader.loadData(getContext(), vehiclesCallback, MerchantLoader.MerchantDataType.Vehicles, VEHICLE_LIST_GET);
	}

	/**
	 * Hides the reminder option for tariffs that disallow SMS reminders or whose duration is 20 or
	 * less, remembering the switch state before forcing it off. For example, duration 20 hides it
	 * and 21 shows it again, restoring a switch that had been on.
	 */
	private void enableReminderOption(Tariff tariff) {
		View root = getView();
		if (root == null) return;

		View reminderContainer = root.findViewById(R.id.reminderOption);
		if (reminderContainer == null || reminderSwitch == null) return;

		if (!tariff.allowSMSReminder) {
			reminderContainer.setVisibility(View.GONE);
			checkReminderBackOn = reminderSwitch.isChecked();
			reminderSwitch.setChecked(false);
		} else {
			if (tariff.duration <= 20) {
				reminderContainer.setVisibility(View.GONE);
				checkReminderBackOn = reminderSwitch.isChecked();
				reminderSwitch.setChecked(false);
			} else {
				reminderContainer.setVisibility(View.VISIBLE);

				if (checkReminderBackOn) {
					reminderSwitch.setChecked(true);
				}
			}
		}
	}

	/**
	 * Clears the duration spinner and tariffID, hides the price message and posts the details JSON
	 * to fetch durations. It is skipped while showNextTariff is applying values, and it stops
	 * after clearing when locationID is zero or negative.
	 */
	private void getDurations() {
		if (manuallySettingDateTime) return;
		if (durationSpinner == null) return;
		if(payStayCreateCallback == null) return;

		durationSpinner.setAdapter(null);

		final PayStayCreateDetails details = payStayCreateCallback.getCreateDetails();
		details.tariffID = 0;

		tariffMessage.setVisibility(View.GONE);

		if (details.locationID <= 0) {
			return;
		}

		String payStayCreateJSON = details.toString();
		ApiClient apiClient = new ApiClient();
		ApiClient.ApiCallback stayCreateCallback = new ApiClient.ApiCallback() {

			@Override
			public void receivedResult(String result, ApiClient.ApiResult apiResult) {
				handleResult(result, details);
			}

			@Override
			public void errorHappened(String errorText, ApiClient.ApiResult apiResult) {
				// Network errors open a retry dialog whose retry calls getDurations again.
				showTariffFailureDialog();
			}
		};

		apiClient.getPayStayDurations(getContext(), payStayCreateJSON, ApiClient.findContentView(getActivity()), stayCreateCallback);
	}

	/**
	 * Fetches the full location. On success it replaces this.location and fills the carousel; a
	 * transport error is ignored and the argument copy stays in use.
	 */
	private void getLocationDetails() {
		LocationRequest myRequest = new LocationRequest();
		myRequest.locationID = this.location.locationID;

		ApiClient apiClient = new ApiClient();
		apiClient.getLocationDetails(getActivity(), myRequest.toString(), ApiClient.findContentView(getActivity()), new ApiClient.ApiCallback() {
			@Override
			public void receivedResult(String result, ApiClient.ApiResult apiResult) {
				StandardResponse standardResponse = StandardResponse.fromJSONString(result);
				if (standardResponse != null) {
					switch (standardResponse.result) {
						case "ERROR":
						case "FAILED":
							Toast.makeText(getContext(), standardResponse.resultDescription, Toast.LENGTH_SHORT).show();
							break;

						case "AUTHENTICATION_FAILED":
							NavigationController lockCallback = FingerprintGate.lockCallback;
							if (lockCallback != null) {
								lockCallback.logout();
							}
							break;

						default:
							PayStayCreateFragment.this.location = Location.fromJSONString(result);
							PayStayCreateFragment.this.displayInformation(PayStayCreateFragment.this.location);
					}
				}
			}

			@Override
			public void errorHappened(String errorText, ApiClient.ApiResult apiResult) {

			}
		});
	}

	/**
	 * Turns the duration response into the spinner's tariffs. With none, it offers the next
	 * available tariff time, or else shows the no-tariff dialog. Server errors leave the spinner
	 * empty, as getDurations cleared it.
	 */
	private void handleResult(String result, PayStayCreateDetails createDetails) {
		if (getContext() == null) return;

		TariffDetailsResponse resp = TariffDetailsResponse.fromJSONString(result);
		if (resp != null) {
			ArrayAdapter<Tariff> adapter = null;

			switch (resp.result) {
				case "ERROR":
				case "FAILED":
					Toast.makeText(getContext(), resp.resultDescription, Toast.LENGTH_SHORT).show();
					break;

				case "AUTHENTICATION_FAILED":
					NavigationController lockCallback = FingerprintGate.lockCallback;
					if (lockCallback != null) {
						lockCallback.logout();
					}
					break;

				default:
					if (resp.tariffs != null && resp.tariffs.length != 0) {
						// The last flag hides prices in the list when the location asks for that.
						adapter = new TariffAdapter(getContext(), android.R.layout.simple_spinner_item, Arrays.asList(resp.tariffs), false, !location.hideTariffPriceFromTariffSelect);

						if (!resp.priceRangeMessage.isEmpty()) {
							tariffMessage.setText(resp.priceRangeMessage);
							tariffMessage.setVisibility(View.VISIBLE);
						}
					} else if (resp.nextTariffDateTime != null) {
						if (!isTariffAlertShowing) {

							// A next tariff is offered only if it starts before the location's
							// maximum tariff date and time, and never while a charger is in use.
							boolean alternativeTariffDateTime = resp.nextTariffDateTime.before(location.getMaxTariffDateTime());

							boolean notUsingCharger = true;
							if (evActive != null) {
								notUsingCharger = evActive.getCheckedRadioButtonId() != R.id.usingEV;
							}

							if (alternativeTariffDateTime && notUsingCharger) {
								showNextTariff(createDetails, resp);
							} else {
								showNoTariff();
							}
						}
					} else {
						// Returns before setAdapter, leaving the spinner empty as getDurations set
						// it.
						showNoTariff();
						return;
					}

					if (adapter != null) {
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					}

					durationSpinner.setAdapter(adapter);
					break;
			}
		}
	}

	/**
	 * Checks, in order, the vehicle, then the mobile number (only with the reminder on and no full
	 * account), then the duration. The first failure shows a toast, opens the relevant spinner
	 * where there is one and returns false.
	 */
	private boolean isValidInput() {
		if (SessionState.isLoggedIn() && SessionState.hasFullAccount(getContext())) {
			if (vehicleSpinner.getSelectedItemId() == 0) {
				vehicleSpinner.performClick();
				Toast.makeText(getActivity(), R.string.toast_select_vehicle, Toast.LENGTH_SHORT).show();
				return false;
			}
		} else {
			if (vehicleEditText.getText().toString().isEmpty()) {
				Toast.makeText(getActivity(), R.string.toast_enter_vrm, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		if (reminderSwitch.isChecked()) {
			if (!SessionState.isLoggedIn() || !SessionState.hasFullAccount(getContext())) {
				String mobileStr = mobileEditText.getText().toString();
				if (!InputValidator.isValidMobile(mobileStr)) {
					Toast.makeText(getActivity(), R.string.toast_enter_mobile, Toast.LENGTH_SHORT).show();
					return false;
				}
			}
		}

		// Item id 0 is the duration spinner's title row.
		if (durationSpinner.getSelectedItemId() == 0) {
			durationSpinner.performClick();
			Toast.makeText(getActivity(), R.string.toast_select_duration, Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	/**
	 * Validates the form, copies the vehicle and contact fields into the details, then starts a
	 * price check with inputComplete set; the flow only moves on from that check's response.
	 */
	private void payNow() {
		if (!isValidInput()) return;

		PayStayCreateDetails details = payStayCreateCallback.getCreateDetails();

		if (SessionState.isLoggedIn() && SessionState.hasFullAccount(getContext())) {
			int position;
			try {
				// isValidInput has already rejected id 0, so the index is at least zero; an id
				// beyond the int range aborts silently.
				position = Math.toIntExact(vehicleSpinner.getSelectedItemId() - 1);
			} catch (java.lang.ArithmeticException e) {
				return;
			}

			Vehicle selectedVehicle = displayedVehicles[position];
			if (selectedVehicle == null) return;

			details.VRM = selectedVehicle.VRM;
			details.vehicleDescription = selectedVehicle.vehicleDescription;
			details.vehicleID = selectedVehicle.vehicleID;

			// Full-account users also supply the email from the login response when one is
			// present.
			if (SessionState.loginResponse != null && SessionState.loginResponse.memberDetails != null) {
				String email = SessionState.loginResponse.memberDetails.email;
				if (email != null) {
					details.email = email;
				}
			}

		} else {
			// Normalises the typed registration in the field itself, for example "ab12 cde"
			// becomes "AB12CDE", so the later price check sends the same value.
			vehicleEditText.setText(vehicleEditText.getText().toString().toUpperCase());
			vehicleEditText.setText(vehicleEditText.getText().toString().replace(" ", ""));

			details.VRM = vehicleEditText.getText().toString();
			details.vehicleDescription = "";
		}

		details.mobileNumber = mobileEditText.getText().toString();

		inputComplete = true;
		checkDiscounts();
	}

	/**
	 * Opens a 24-hour time picker seeded with the stored time. The chosen time is stored,
	 * remembered as the last ordinary-parking time and shown, and the durations are refreshed
	 * unless a tariff dialog is open.
	 */
	private void selectStartTime() {
		if(payStayCreateCallback == null) return;

		final PayStayCreateDetails details = payStayCreateCallback.getCreateDetails();

		TimePickerDialog.OnTimeSetListener timeSetListener = (view, hourOfDay, minute) -> {
			details.hourOfDay = hourOfDay;
			details.minute = minute;

			// When the day spinner's item id is 1, a time earlier than now is raised to now. For
			// example, at 10:30, picking 09:45 or 10:15 gives 10:30, while 10:45 is kept.
			if (whenSpinner.getSelectedItemId() == 1) {
				Calendar now = Calendar.getInstance();
				int nowHour = now.get(Calendar.HOUR_OF_DAY);
				int nowMinute = now.get(Calendar.MINUTE);

				if (hourOfDay < nowHour) {
					details.hourOfDay = nowHour;
					details.minute = nowMinute;
				} else if (hourOfDay == nowHour && minute < nowMinute) {
					details.hourOfDay = nowHour;
					details.minute = nowMinute;
				}
			}

			lastHour = details.hourOfDay;
			lastMinute = details.minute;

			displayStartTime();

			if (!isTariffAlertShowing) {
				getDurations();
			}
		};

		new TimePickerDialog(getContext(), timeSetListener, details.hourOfDay, details.minute, true).show();
	}

	/**
	 * Shows the reminder fee inside the reminder label; it does nothing once the view is
	 * destroyed.
	 */
	private void setReminderLabel(String price) {
		View root = getView();
		if(root == null) return;

		if (labelReminderPrice != null) {
			labelReminderPrice.setText(getString(R.string.label_remind_price, price));
		}
	}

	private void showAddVehicleDialog() {
		VehicleListener listener = new VehicleListener() {
			@Override
			public void refresh() {
			}

			@Override
			public void onVehicleAdded(Vehicle vehicle) {
				// Reloads the vehicle list and selects the newly added vehicle by its VRM.
				displayUserVehicles(vehicle);
			}
		};

		Dialog dialog = new VehicleEditDialog(getActivity(), listener);
		dialog.show();
	}

	/**
	 * Offers the next tariff start, formatted as dd/MM/yyyy HH:mm. On confirmation it selects the
	 * matching day, copies the hour and minute and runs a single getDurations once
	 * manuallySettingDateTime is cleared. When no matching day entry exists, the retry dialog is
	 * shown instead.
	 */
	private void showNextTariff(PayStayCreateDetails details, TariffDetailsResponse resp) {
		if (getContext() == null) return;

		String complete = String.format(getContext().getString(R.string.text_next_tariff), new SimpleDateFormat("dd/MM/yyyy HH:mm", DeviceInfo.getApplicationLocale(getContext())).format(resp.nextTariffDateTime));
		ConfirmDialog alert = ConfirmDialog.create(getContext(), getContext().getString(R.string.text_no_tariff_available), complete);

		Calendar cal = Calendar.getInstance();
		cal.setTime(resp.nextTariffDateTime);

		Integer foundIndex = location.getWhenIndex(getContext(), cal);

		alert.setOnDismissListener(di -> {
			isTariffAlertShowing = false;
			if (alert.confirmed) {
				manuallySettingDateTime = true;

				if (whenSpinner != null && foundIndex != null){
					whenSpinner.setSelection(foundIndex);
					Object value = ((NamedValue) whenSpinner.getSelectedItem()).value;
					if (value instanceof Integer) {
						details.startDay = (int) value;
					}
				}

				details.hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
				details.minute = cal.get(Calendar.MINUTE);

				displayStartTime();

				manuallySettingDateTime = false;

				getDurations();
			}
		});

		// The found index must be a valid spinner position; otherwise the confirm dialog is never
		// shown and isTariffAlertShowing stays false.
		if (whenSpinner == null || foundIndex == null || foundIndex >= whenSpinner.getCount()) {
			showTariffFailureDialog();
		} else {
			alert.show();
			isTariffAlertShowing = true;
		}
	}

	/**
	 * Shows an OK-only no-tariff dialog and holds isTariffAlertShowing true until it is dismissed.
	 */
	private void showNoTariff() {
		if (getContext() == null) return;
		Dialog alert = ConfirmDialog.createWithButtons(getContext(), getContext().getString(R.string.text_no_tariff_available), getString(R.string.text_try_different_duration), ConfirmDialog.ButtonSet.Ok);

		alert.setOnDismissListener(di -> isTariffAlertShowing = false);
		alert.show();
		isTariffAlertShowing = true;
	}

	/**
	 * Offers retry, which reloads the durations, or back, which asks to cancel the payment flow.
	 */
	private void showTariffFailureDialog() {
		if (getContext() == null) return;

		RetryListener callback = new RetryListener() {
			@Override
			public void onBack() {
				callOnClickCancel();
			}

			@Override
			public void onRetry() {
				getDurations();
			}
		};

		RetryDialog alert = RetryDialog.create(getContext(), callback, getString(R.string.title_retry), getString(R.string.text_tariff_failure));
		alert.show();
	}
}
