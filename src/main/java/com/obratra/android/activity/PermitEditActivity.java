package com.obratra.android.activity;

import app.data.ApiClient;

import app.core.ActivityHelper;
import app.core.FingerprintGate;
import app.core.InputValidator;

import app.dialogs.ErrorDialog;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.obratra.android.R;
import com.obratra.android.io.Request.PermitChange;
import com.obratra.android.io.Response.StandardResponse;
import com.obratra.android.objects.ActiveItem;

import java.util.ArrayList;
import java.util.Arrays;

public class PermitEditActivity extends ObraTraActivity {

    private ActiveItem activeItem = null;
    private Button saveButton = null;
    private String activeVehicle = "";

    private void addVehicleField(LinearLayout container, String value, int fieldIndexZeroBased) {
        String fieldKey;
        if (fieldIndexZeroBased == 0 && activeItem.supportsActiveVehicle()) {
            fieldKey = getString(R.string.vehicle_text_footswitch_active);
        } else {
            fieldKey = getString(R.string.vehicle_text_vehicle_num, fieldIndexZeroBased + 1);

            // If the index is at or above the minimum required number, mark the field as optional
            if(fieldIndexZeroBased >= activeItem.minimumVehicles) {
                fieldKey = getString(R.string.vehicle_text_optional, fieldKey);
            }
        }

        View vehicleView = View.inflate(this, R.layout.layout_vehicle_field_primary_only, null);
        TextView vehicleHint = vehicleView.findViewById(R.id.vehicleHint);

        // Add the field label
        TextView keyedOnText = vehicleView.findViewById(R.id.vehicleKeyedOn);
        if( null != keyedOnText ) {
            keyedOnText.setText(fieldKey);

            keyedOnText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                    // Do nothing
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                    int visibility;
                    if(!InputValidator.isEmpty(charSequence.toString())) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.GONE;
                    }

                    if( null != vehicleHint ) {
                        vehicleHint.setVisibility(visibility);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Do nothing
                }
            });
        }

        // Fill in the vehicle field (only if we have a value)
        TextView vehicleField = vehicleView.findViewById(R.id.vehicleRegistration);
        if( null != vehicleField && null != value ) {
            vehicleField.setText(value);
        }

        // Add the entire view to the container
        container.addView(vehicleView);
    }

    private void populateVehicleFields(ArrayList vehicleList) {

        // If the min and max numbers are the same, we don't need to add anything in here
        if( activeItem.maximumVehicles == activeItem.minimumVehicles ) {
            return;
        }

        // The optional vehicle fields go into the expansion container
        LinearLayout expandingContainer = findViewById(R.id.vehicleListExpansion);

        if(null != expandingContainer) {
            int totalVehicles = activeItem.maximumVehicles - activeItem.minimumVehicles;

            // For each optional entry, inflate a vehicle field and add it to the container. The vehicle
            // list may be shorter than what we actually need, in which case we will just add a field
            // with an empty String
            for(int i = 0; i < totalVehicles; i++) {

                int thisVehicleIndex = i + activeItem.minimumVehicles;

                String registration = "";
                if(vehicleList.size() > thisVehicleIndex) {
                    registration = (String) vehicleList.get(thisVehicleIndex);
                }

                addVehicleField(expandingContainer, registration, thisVehicleIndex);
            }

            // We also have to show the view here
            expandingContainer.setVisibility(View.VISIBLE);
        }
    }

    private ArrayList padVehicleList(String[] availableVehicles) {
        // Add blank entries if the number of vehicles is less than the minimum vehicles required.
        // If it's equal to or above, then it doesn't matter
        ArrayList vehicleList = new ArrayList(Arrays.asList(availableVehicles));
        if(vehicleList.size() < activeItem.minimumVehicles) {
            int diff = activeItem.minimumVehicles - vehicleList.size();
            for(int i = 0; i < diff; i++) {
                vehicleList.add("");
            }
        }

        return vehicleList;
    }

    private void onSaveClicked(View view) {
        // Grab the list
        collectVehicleInputs();
    }

    private void collectVehicleInputs() {
        if( null != saveButton ) {
            saveButton.setEnabled(false);
        }

        ArrayList vehicles = new ArrayList();
        LinearLayout firstContainer = findViewById(R.id.vehicleList);
        LinearLayout expandedContainer = findViewById(R.id.vehicleListExpansion);

        // Don't bother continuing if either of these are null
        if( null == firstContainer || null == expandedContainer) {
            return;
        }

        View vehicleFieldView;
        EditText vehicleField;
        String fieldValue;
        String newActiveVehicle = "";

        for (int i = 0; i < activeItem.maximumVehicles; i++) {

            if (i < activeItem.minimumVehicles) {
                vehicleFieldView = firstContainer.getChildAt(i);
            } else {
                vehicleFieldView = expandedContainer.getChildAt(i - activeItem.minimumVehicles);
            }

            vehicleField = vehicleFieldView.findViewById(R.id.vehicleRegistration);
            fieldValue = vehicleField.getText().toString().trim();
            if (!fieldValue.isEmpty()) {
                vehicles.add(fieldValue);

                // If this is the first entry and the item supports an active vehicle, it's also the active vehicle
                if (i == 0 && activeItem.supportsActiveVehicle()) {
                    newActiveVehicle = fieldValue;
                }
            }
        }

        // Now we have the updated vehicle list and active vehicle ID (if applicable), send them to the API
        sendVehicleChange(vehicles, newActiveVehicle);
    }

    private void updateTitle() {
        TextView titleView = findViewById(R.id.appbarTitle);
        if( null == titleView ) {
            return;
        }

        String titleText = "";
        if( activeItem.maximumVehicles == 1 ) {
            titleText = getString(R.string.vehicle_text_single_vehicle);
        } else {

            // Multi-vehicle
            String capabilities;
            if(activeItem.supportsActiveVehicle()) {
                capabilities = getString(R.string.vehicle_text_footswitch_vehicles);
            } else {
                capabilities = getString(R.string.vehicle_text_non_footswitch_vehicles);
            }
            titleText = getString(R.string.vehicle_text_multi_vehicle, capabilities);
        }

       titleView.setText(titleText);
    }

    private void showErrorDialog(String errorMessage) {

        new AlertDialog.Builder(this)
                .setMessage(errorMessage)
                .setPositiveButton(getString(R.string.vehicle_text_confirm), null)
                .show();
    }

    private void submitActiveVehicle(String newActiveVehicle) {

        PermitChange vehicleUpdate = new PermitChange();
        vehicleUpdate.stayId = activeItem.stayID;
        vehicleUpdate.changeType = PermitChange.ChangeType.ACTIVE_VEHICLE.getValue();

        String[] changeDetails = {newActiveVehicle};
        vehicleUpdate.changeDetails = changeDetails;

        ApiClient api = new ApiClient();
        ApiClient.ApiCallback callback = new ApiClient.ApiCallback() {

            @Override
            public void receivedResult(String result, ApiClient.ApiResult responseType) {
                StandardResponse changeResult = StandardResponse.fromJSONString(result);
                if( null == changeResult ) {
                    return;
                }

                switch(changeResult.result) {
                    case "SUCCESS":
                        finish();
                        break;
                    case "FAILED":
                    case "ERROR":
                        Toast.makeText(getApplicationContext(), changeResult.resultDescription, Toast.LENGTH_SHORT).show();
                        break;
                    case "AUTHENTICATION_FAILED":
                        if( null != FingerprintGate.lockCallback ) {
                            FingerprintGate.lockCallback.logout();
                        }
                        break;
                    default:
                        finish();
                        break;
                }
            }

            @Override
            public void errorHappened(String result, ApiClient.ApiResult responseType) {
                ErrorDialog.create(getApplicationContext(), getString(R.string.vehicle_text_server_op_error)).show();
            }
        };

        api.setPermitDetails(this, vehicleUpdate.toString(), ApiClient.findContentView(this), callback);

    }

    private void sendVehicleChange(final ArrayList vehicles, final String selectedVehicle ) {

        // Construct the POST request and send to the API
        PermitChange permitChange = new PermitChange();
        permitChange.stayId = activeItem.stayID;
        permitChange.changeType = PermitChange.ChangeType.VEHICLES.getValue();

        String[] changeDetails = new String[vehicles.size()];
        System.arraycopy(vehicles.toArray(), 0, changeDetails, 0, vehicles.size());
        permitChange.changeDetails = changeDetails;

        ApiClient api = new ApiClient();
        ApiClient.ApiCallback callback = new ApiClient.ApiCallback() {
            @Override
            public void receivedResult(String result, ApiClient.ApiResult responseType) {

                if( getSaveButton() != null ) {
                    getSaveButton().setEnabled(true);
                }

                StandardResponse changeResult = StandardResponse.fromJSONString(result);
                if (null == changeResult) {
                    return;
                }

                // Deal with any simple errors
                switch (changeResult.result) {
                    case "SUCCESS":
                        // We want to fall out at the end of this switch(), because it means we've
                        // succeeded in updating the vehicle list data. We now need to update the active
                        // vehicle if it changed
                        break;
                    case "FAILED":
                    case "ERROR":
                        showServerError(changeResult.resultDescription);
                        return;
                    case "AUTHENTICATION_FAILED":
                        if (null != FingerprintGate.lockCallback) {
                            FingerprintGate.lockCallback.logout();
                        }
                        return;
                }

                // At this point, we know the vehicle change was successful, but if the selected
                // vehicle is the same as the current selected one, we don't update it. If it's
                // different, we call the API and then update the selected one as well
                if( !selectedVehicle.equals(getActiveVehicle())) {
                    // Selected vehicle is different! Update the API accordingly

                    // If the API call succeeds, the callback from that will finish() the Activity
                    // so nothing more needs to be done here
                    updateActiveVehicle(selectedVehicle);

                } else {
                    // Active vehicle remains the same. We are done
                    finish();
                }
            }

            @Override
            public void errorHappened(String result, ApiClient.ApiResult responseType) {
                if( getSaveButton() != null ) {
                    getSaveButton().setEnabled(true);
                }

                ErrorDialog.create(PermitEditActivity.this, getString(R.string.vehicle_text_err_update_op)).show();
            }
        };

        api.setPermitDetails(this, permitChange.toString(), ApiClient.findContentView(this), callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_permit);

        ObraTraActivity.setCurrentFragment(null);

        try {
            ActivityHelper.setupWindow(this);
        } catch( Exception e ) {
            e.getMessage();
        }

        ActivityHelper.applyWindowInsets(findViewById(R.id.appBar));

        // Retrieve the item we need to edit
        if(getIntent() != null) {
            if( null != getIntent().getExtras() ) {
                final String ACTIVE_ITEM_PARAM = "permitToEdit";
                Bundle intentDetails = getIntent().getExtras();
                if( intentDetails.containsKey(ACTIVE_ITEM_PARAM) ) {
                    activeItem = (ActiveItem) intentDetails.get(ACTIVE_ITEM_PARAM);
                }
            }
        }

        // Dead-end if we don't have an activeItem
        if( null == activeItem ) {
            return;
        }

        saveButton = findViewById(R.id.btnSave);
        if( null != saveButton ) {
            saveButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onSaveClicked(view);
                        }
                    }
            );
        }

        // Create the minimum required number of vehicle fields (plus we have to decide whether to
        // show the drop-down to add more fields)
        activeVehicle = activeItem.activeVehicle;
        ArrayList vehicleList = padVehicleList(activeItem.vehicles);

        // Re-order so that the active vehicle is first (if none is set, the order is left as it is)
        if(!activeVehicle.isEmpty()) {
            vehicleList.remove(activeVehicle);
            vehicleList.add(0, activeVehicle);
        }

        // Add the minimum number of vehicle fields to the list, populating with the first X vehicles (Where X = min number required)
        LinearLayout vehicleListContainer = findViewById(R.id.vehicleList);
        if(null != vehicleListContainer) {
            for(int i = 0; i < activeItem.minimumVehicles; i++) {
                addVehicleField(vehicleListContainer, (String) vehicleList.get(i), i);
            }
        }

        // Update the activity title accordingly
        updateTitle();

        // Add the optional vehicle fields
        populateVehicleFields(vehicleList);
    }

    // Updates the active vehicle. On a successful result, the callback closes the Activity
    private void updateActiveVehicle(String selectedVehicle) {

        // Update the active vehicle via the API
        // If this succeeds, callback will close the activity
        submitActiveVehicle(selectedVehicle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private String getActiveVehicle() {
        return activeVehicle;
    }

    private Button getSaveButton(){
        return saveButton;
    }

    private void showServerError(String errorLongName) {

        // Shows the error received from the API in an error dialog
        showErrorDialog(errorLongName);
    }
}
