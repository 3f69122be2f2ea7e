/*
 * Lets the user activate a visitor permit for a vehicle by filling in one ActivateVisitorRequest
 * and sending it to the server. It reads the active item type and the activatable items from the
 * intent extras and lists the permits in a spinner. Each permit selection rebuilds the start-day
 * spinner, the duration spinner and the availability text. Choosing a start day writes startDate
 * into the shared request and shows or hides the time row, and the time picker updates hour and
 * minute. Submitting checks the input, completes the request and calls ApiClient. On SUCCESS it
 * opens the confirm screen with request code 1456, and when that screen returns RESULT_OK this
 * screen finishes with RESULT_OK as well.
 */
package com.obratra.android.activity;

import app.adapters.AvailableDurationAdapter;
import app.adapters.ActivatablePermitAdapter;

import app.dialogs.ErrorDialog;
import app.dialogs.VehicleSelectDialog;

import callback.NavigationController;
import callback.VrmChoiceListener;

import app.core.FingerprintGate;
import app.core.InputValidator;
import app.core.ActivityHelper;

import app.data.ApiClient;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.obratra.android.R;
import com.obratra.android.io.Request.ActivateVisitorRequest;
import com.obratra.android.io.Response.ActivateVisitorConfirmData;
import com.obratra.android.io.Response.StandardResponse;
import com.obratra.android.objects.ActivatableAuthority;
import com.obratra.android.objects.ActivatablePermit;
import com.obratra.android.objects.ActiveItemType;
import com.obratra.android.objects.ActiveItems;

import java.util.Calendar;

/**
 * Implements OnClickListener for the back, submit and recent-vehicle buttons, and
 * VrmChoiceListener so VehicleSelectDialog can hand the chosen registration back through
 * onVrmChosen.
 */
public class PermitActivateActivity extends ObraTraActivity implements View.OnClickListener, VrmChoiceListener {

    /**
     * One request instance is filled in stages: the start-day listener writes startDate, and
     * submitActivation writes the remaining fields. The same object is reused on every submission
     * and passed to the confirm screen.
     */
    private final ActivateVisitorRequest visitorRequest = new ActivateVisitorRequest();

    private EditText vrmInput = null;

    private Spinner permitSpinner = null;
    private Spinner startDaySpinner = null;
    private Spinner durationSpinner = null;

    private TextView durationLabel = null;
    private TextView timeRowTitle = null;
    private TextView timeText = null;
    private TextView availabilityText = null;


    /**
     * Assigned only by the permit spinner listener, so it stays null until the first selection,
     * and validateInput rejects that case.
     */
    private ActivatablePermit selectedPermit = null;

    /**
     * Starts at the current time. setTime(0, 0, false) can later reset it, and pickTime treats an
     * hour of 0 as unset.
     */
    private int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    private int minute = Calendar.getInstance().get(Calendar.MINUTE);

    // arguments
    private ActiveItems activeItems = null;
    private ActiveItemType activeItemType = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1456 is the request code used in startConfirmActivity. Passing RESULT_OK on lets this
        // screen's caller see the success too. Any other result keeps this screen open so the user
        // can edit and resubmit.
        if (requestCode == 1456) {
            if (resultCode == RESULT_OK) {

                setResult(RESULT_OK);
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.submit:
                submitActivation();
                break;
            case R.id.back:
                finish();
                break;
            case R.id.btn_recent_vehicle:
                showRecentVehicles();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_activation);

        ObraTraActivity.clearCurrentFragment();

        ActivityHelper.setupWindow(this);
        ActivityHelper.applyWindowInsets(findViewById(R.id.container));

        // handle arguments if intent extra parameter exist
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle intentExtras = getIntent().getExtras();
            if (intentExtras.containsKey("ARG_ACTIVE_ITEM_TYPE")) {
                activeItemType = (ActiveItemType) intentExtras.get("ARG_ACTIVE_ITEM_TYPE");
            }

            if (intentExtras.containsKey("ARG_ACTIVE_ITEMS")) {
                activeItems = (ActiveItems) intentExtras.get("ARG_ACTIVE_ITEMS");
            }
        }

        //region recent vehicle action
        final Button recentVehicleButton = findViewById(R.id.btn_recent_vehicle);
        if (recentVehicleButton != null) {
            // The button is hidden when there are no recent vehicles, so showRecentVehicles is
            // only reachable with a non-empty list.
            if (activeItemType.recentActivatedVehicles == null || activeItemType.recentActivatedVehicles.length == 0) {
                recentVehicleButton.setVisibility(View.GONE);
            } else {
                recentVehicleButton.setOnClickListener(this);
            }
        }

        //endregion

        //region VRM input
        final TextView vrmHintView = findViewById(R.id.vehicle_format);
        vrmInput = findViewById(R.id.vrm_input);
        if (vrmInput != null) {
            vrmInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Runs on every text change. The format hint is visible only while the text
                    // fails isValidVrm, but submission is not blocked, because validateInput only
                    // rejects empty text.
                    final boolean isValid = InputValidator.isValidVrm(s.toString());
                    if (vrmHintView != null) {
                        vrmHintView.setVisibility(isValid ? View.GONE : View.VISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }

        //endregion

        //region start time
        timeRowTitle = findViewById(R.id.txt_time);
        timeText = findViewById(R.id.txt_select_time);
        if (timeText != null) {
            timeText.setOnClickListener(view -> onTimeClick(view));
            // Shows the initial hour and minute as HH:MM before the user opens the picker.
            updateTimeText();
        }
        //endregion

        //region duration
        durationSpinner = findViewById(R.id.mi_duration_spinner);
        durationLabel = findViewById(R.id.mi_duration_count);
        //endregion

        //region available count
        availabilityText = findViewById(R.id.txt_valid_info);
        //endregion

        //region permit spinner
        permitSpinner = findViewById(R.id.act_permit_spinner);
        startDaySpinner = findViewById(R.id.start_day_spinner);
        if (permitSpinner != null) {
            if (activeItems != null) {
                // Without activeItems the spinner gets no adapter, so no selection event fires and
                // selectedPermit stays null.
                permitSpinner.setAdapter(new ActivatablePermitAdapter(
                        this, R.layout.item_permit_spinner, activeItems.activatablePermits));
            }

            permitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // The position indexes straight into activatablePermits because the adapter
                    // was built from that same array.
                    selectedPermit = activeItems.activatablePermits[position];
                    // The start-day options depend on the permit's startDaysFuture,
                    // allowStartImmediately and allowTimeSelection, so they are rebuilt each time
                    // the permit changes.
                    setupStartDaySpinner();

                    if (durationSpinner != null) {
                        durationSpinner.setAdapter(new AvailableDurationAdapter(PermitActivateActivity.this, R.layout.item_duration_spinner, selectedPermit));
                    }

                    // Only permits whose scheduleLookupType contains "SPAN" let the user choose a
                    // count. For all other permits the duration controls are hidden, and
                    // submitActivation sends 1.
                    final boolean isDurationValid = selectedPermit.scheduleLookupType.contains("SPAN");

                    int visible = isDurationValid ? View.VISIBLE : View.GONE;
                    if (durationSpinner != null) {
                        durationSpinner.setVisibility(visible);
                    }

                    if (durationLabel != null) {
                        durationLabel.setVisibility(visible);
                    }

                    updateAvailability();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }


        //endregion

        //region Back, submit
        final Button back = findViewById(R.id.back);
        if (back != null) {
            back.setOnClickListener(this);
        }

        final Button submit = findViewById(R.id.submit);
        if (submit != null) {
            submit.setOnClickListener(this);
        }
        //endregion
    }

    private void submitActivation() {
        if (!validateInput())
            return;

        visitorRequest.permitTypeID = selectedPermit.permitTypeID;
        visitorRequest.permitDurationID = selectedPermit.permitDurationID;

        if (selectedPermit.scheduleLookupType.contains("SPAN")) {
            // Spinner positions are zero-based, so the first entry sends a durationCount of 1 and
            // the third sends 3.
            final int duration = durationSpinner.getSelectedItemPosition();
            visitorRequest.durationCount = duration + 1;
        } else {
            visitorRequest.durationCount = 1;
        }

        visitorRequest.VRM = vrmInput.getText().toString();

        // startDate was set earlier by the start-day listener. A time is added only when the start
        // is not immediate, formatted with two digits each, so hour 9 and minute 5 become "09:05".
        if (visitorRequest.startDate != ActivatablePermit.StartDaysFuture.IMMEDIATELY.getValue()) {
            visitorRequest.startTime = String.format("%02d:%02d", hour, minute);
        }

        final ApiClient client = new ApiClient();
        // The request is sent as its toString form, and the response arrives in this callback.
        client.getVisitorActivateConfirmData(this, visitorRequest.toString(), ApiClient.findContentView(this), new ApiClient.ApiCallback() {
            @Override
            public void errorHappened(String url, ApiClient.ApiResult result) {
                showConnectionError();
            }

            @Override
            public void receivedResult(String jsonResult, ApiClient.ApiResult result) {
                // The generic envelope is parsed first to read the result code. An unparsable
                // response gets the same dialog as a network failure.
                final StandardResponse data = StandardResponse.fromJSONString(jsonResult);
                if (data == null) {
                    showConnectionError();
                    return;
                }
                switch (data.result) {
                    case "SUCCESS":
                    // The same JSON is parsed again as confirm data. If that parse returns null,
                    // the VRM stays as typed and a null confirm object is passed to the next
                    // screen.
                    final ActivateVisitorConfirmData visitorConfirmData = ActivateVisitorConfirmData.fromJSONString(jsonResult);

                    if (visitorConfirmData != null) {
                        // take the VRM returned by the server
                        visitorRequest.VRM = visitorConfirmData.VRM;
                    }

                    // Finds the authority matching the selected permit so the confirm screen
                    // receives it with the request.
                    final ActivatableAuthority authority = ActiveItems.getActivatableAuthorityForPermit(activeItems.activatableAuthorities, selectedPermit);
                    PermitActivateActivity.this.startConfirmActivity(visitorRequest, visitorConfirmData, authority);
                    break;
                    case "AUTHENTICATION_FAILED":
                        // On an authentication failure the user is logged out through the static
                        // lock callback if one is set; otherwise nothing happens.
                        final NavigationController lockCallback = FingerprintGate.lockCallback;
                        if (lockCallback != null) {
                            lockCallback.logout();
                        }
                        break;
                    case "FAILED":
                    case "ERROR":
                        // FAILED and ERROR show the server's own description, while any
                        // unrecognised result shows a generic message.
                        Toast.makeText(PermitActivateActivity.this, data.resultDescription, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(PermitActivateActivity.this, R.string.unable_to_send_data, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
    }

    private void startConfirmActivity(ActivateVisitorRequest visitorRequest,
                                      ActivateVisitorConfirmData confirmData,
                                      ActivatableAuthority authority) {
        // The request, the confirm data, the selected permit and the authority travel as extras.
        // Request code 1456 lets onActivityResult recognise the reply.
        final Intent intent = new Intent(PermitActivateActivity.this, ActivateConfirmActivity.class);
        intent.putExtra("obratra.intent.extra.CONFIRM_DATA", confirmData);
        intent.putExtra("obratra.intent.extra.VISITOR_REQUEST", visitorRequest);
        intent.putExtra("obratra.intent.extra.SELECTED_PERMIT", selectedPermit);
        intent.putExtra("obratra.intent.extra.ACTIVATABLE_AUTHORITY", authority);
        startActivityForResult(intent, 1456);
    }

    /**
     * Bolds each inserted value inside the formatted string. For example, available 3, a
     * description and available2Buy 5 produce bold "3", description and "5".
     */
    private SpannableString buildAvailabilityText(int available, String description, int available2Buy) {
        return ActivityHelper.boldText(getString(R.string.valid_count_format, available, description, available2Buy),
                ObjectListFactory.listOf(String.valueOf(available), description, String.valueOf(available2Buy)));
    }

    /**
     * Checks run in order: views present, VRM not empty, permit selected. Only the first failing
     * user-facing check shows a toast.
     */
    private boolean validateInput() {
        if (vrmInput == null)
            return false;

        if (permitSpinner == null || startDaySpinner == null || durationSpinner == null)
            return false;

        // Only an exactly empty string is rejected, so text made of spaces passes.
        if (vrmInput.getText().toString().equals("")) {
            Toast.makeText(PermitActivateActivity.this, R.string.active_open_vehicle_id, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (selectedPermit == null) {
            Toast.makeText(PermitActivateActivity.this, R.string.active_select_permit, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    private void onTimeClick(View v) {
        pickTime();
    }

    private void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        setTimeAndRefresh(hourOfDay, minute);
    }

    private void showRecentVehicles() {
        new VehicleSelectDialog(this, this, activeItemType.recentActivatedVehicles).show();
    }

    @Override
    public void onVrmChosen(String vrm) {
        vrmInput.setText(vrm);
        ActivityHelper.hideKeyboard(this);
    }

    /**
     * Named choices other than AFTER_TOMORROW take their enum value directly. For later days the
     * spinner position becomes the start date, reduced by one when allowStartImmediately is set:
     * position 3 gives 2 with the flag and 3 without it.
     */
    private void setStartDate(String item, int position, boolean allowStartImmediately) {
        final ActivatablePermit.StartDaysFuture startDay = ActivatablePermit.StartDaysFuture.fromString(item);
        if (startDay != ActivatablePermit.StartDaysFuture.AFTER_TOMORROW) {
            visitorRequest.startDate = startDay.getValue();
            return;
        }

        if (allowStartImmediately) {
            visitorRequest.startDate = position - 1;
        } else {
            visitorRequest.startDate = position;
        }
    }

    private void setTimeAndRefresh(int newHour, int newMinute) {
        setTime(newHour, newMinute, true);
    }

    /**
     * With refresh false the label is left as it was. This is used while the time row is hidden or
     * just before the picker opens.
     */
    private void setTime(int newHour, int newMinute, boolean refresh) {
        hour = newHour;
        minute = newMinute;
        if (refresh)
            updateTimeText();
    }

    private void setupStartDaySpinner() {
        if (startDaySpinner == null)
            return;

        // These defaults apply only when no permit is selected: 14 days ahead, with both options
        // allowed.
        boolean withAfterTomorrow = true;
        boolean hasTime = true;
        int daysFuture = 14; /* 14 days in future */

        if (selectedPermit != null) {
            // The permit's day range goes through StartDaysFuture.validate before it sizes the
            // spinner.
            daysFuture = ActivatablePermit.StartDaysFuture.validate(selectedPermit.startDaysFuture);
            withAfterTomorrow = selectedPermit.allowStartImmediately;
            hasTime = selectedPermit.allowTimeSelection;
        }


        final boolean afterTomorrowChoice = withAfterTomorrow;
        final boolean timeChoice = hasTime;

        ActivityHelper.fillStartDaySpinner(this, startDaySpinner, null, daysFuture, withAfterTomorrow);
        startDaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The item text is compared case-insensitively with the IMMEDIATELY enum name. An
                // immediate start hides the time row and leaves hour and minute unchanged.
                final String day = startDaySpinner.getItemAtPosition(position).toString();
                setStartDate(day, position, afterTomorrowChoice);
                boolean showTime = false;
                if (!day.equalsIgnoreCase(ActivatablePermit.StartDaysFuture.IMMEDIATELY.name())) {
                    if (timeChoice) {
                        showTime = true;
                    } else {
                        // When the permit forbids time selection, a future day resets the time to
                        // 00:00 without updating the label. That midnight value is what
                        // submitActivation would send.
                        setTime(0, 0, false);
                    }
                }

                setTimeRowVisible(showTime);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void showConnectionError() {
        ErrorDialog.create(this, getString(R.string.server_error_message)).show();
    }

    private void pickTime() {
        // An hour of 0 is treated as unset, so the picker opens at the current time. This covers
        // the 00:00 reset and also any hour in the 0 range picked earlier.
        if (hour == 0) {
            final Calendar calendar = Calendar.getInstance();
            setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        }

        // Opens a 24-hour picker seeded with the stored time. The choice goes through onTimeSet to
        // setTimeAndRefresh, which updates the label.
        new TimePickerDialog(this, (timePicker, hourOfDay, minute1) -> onTimeSet(timePicker, hourOfDay, minute1), hour, minute, true).show();
    }

    private void setTimeRowVisible(boolean visible) {
        if (visible) {
            timeRowTitle.setVisibility(View.VISIBLE);
            timeText.setVisibility(View.VISIBLE);
        } else {
            timeRowTitle.setVisibility(View.GONE);
            timeText.setVisibility(View.GONE);
        }
    }

    private void updateAvailability() {
        final int colorLowBalanceID = R.color.low_balance;
        if (availabilityText == null)
            return;

        // Called only from the permit listener, after selectedPermit has been assigned, so the
        // counts come from the current permit.
        int available = selectedPermit.availableToUse;
        String type = selectedPermit.typeDescription;
        int toBuy = selectedPermit.availableToBuy;

        SpannableString availabilityStr = buildAvailabilityText(available, type, toBuy);
        availabilityText.setText(availabilityStr);

        // A permit that reports isRunningLow shows its counts in the low-balance colour; every
        // other permit uses the theme's default text colour.
        final int color = (selectedPermit.isRunningLow())
                ? PermitActivateActivity.this.getResources().getColor(colorLowBalanceID, this.getTheme())
                : ActivityHelper.getDefaultTextColor(PermitActivateActivity.this);

        availabilityText.setTextColor(color);
    }

    private void updateTimeText() {
        if (timeText == null)
            return;
        // Uses the same zero-padded HH:MM format that submitActivation sends as startTime.
        timeText.setText(String.format("%02d:%02d", hour, minute));
    }

    //region options menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button closes the screen the same way the back button does.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

//endregion
}
