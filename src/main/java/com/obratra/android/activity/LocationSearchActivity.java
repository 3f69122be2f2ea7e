/*
 * Lets the user pick a location code, either by typing it or by choosing one from a list of nearby
 * locations, and returns it to the caller under the extra "l" with RESULT_OK before finishing.
 * onCreate wires up the text field and calls requestLocationAndLoad. That method either asks for
 * location permissions, coming back through onRequestPermissionsResult, or reads the last known
 * position from the fused provider. The position drives a NEAR query through ApiClient; the reply
 * is sorted by distance and bound to a list whose item taps come back through onLocationSelected.
 */
package com.obratra.android.activity;

import app.adapters.LocationListAdapter;

import app.dialogs.RetryDialog;

import callback.ActiveItemListener;
import callback.MapControl;

import app.core.ActivityHelper;
import app.core.Prefs;

import app.data.ApiClient;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.obratra.android.R;
import com.obratra.android.io.Request.LocationsRequest;
import com.obratra.android.io.Response.LocationsResponse;
import com.obratra.android.io.Response.StandardResponse;
import com.obratra.android.objects.ActiveItem;

import java.util.ArrayList;

/**
 * Of the ActiveItemListener methods, only onLocationSelected acts; the four others are empty.
 */
public class LocationSearchActivity extends ObraTraActivity implements ActiveItemListener {
    private FusedLocationProviderClient locationClient;
    /**
     * Stays null until a position arrives, so no list is built without a position.
     */
    private Location currentLocation = null;
    /**
     * The same value is passed to requestPermissions and checked in onRequestPermissionsResult,
     * which ties the answer to this request.
     */
    private final int locationRequestCode = 47;

    /*
        Private methods
     */

    private void showLocations(LocationsResponse locationsResponse) {
        com.obratra.android.objects.Location[] locations = locationsResponse.locations;
        LocationListAdapter adapter = new LocationListAdapter(this, locations, currentLocation, this, MapControl.LocationFilter.near);
        RecyclerView list = findViewById(R.id.locationsList);
        if (list != null) {
            list.setLayoutManager(new LinearLayoutManager(this));
            list.setItemAnimator(new DefaultItemAnimator());
            list.setAdapter(adapter);
        }
    }

    private void requestLocationAndLoad() {
        // Both fine and coarse location must be granted. If either is missing, both are requested
        // and loading waits for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, locationRequestCode);
            return;
        }
        // getLastLocation may report null, and onLocationReceived then ignores it, so no list
        // loads.
        locationClient.getLastLocation().addOnSuccessListener(this, (Location location) -> onLocationReceived(location));
    }

    private void onLocationReceived(Location location) {
        if (location != null) {
            currentLocation = location;
            loadNearbyLocations(currentLocation);
        }
    }

    /**
     * Search, Done, or an Enter key-down returns the typed text as it stands, even when empty, and
     * finishes the activity; returning true consumes the event.
     */
    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        if ((actionId == EditorInfo.IME_ACTION_SEARCH) ||
                (actionId == EditorInfo.IME_ACTION_DONE) ||
                (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            String locationCode = v.getText().toString();
            returnLocationCode(locationCode);
            return true;
        }
        return false;
    }

    private void onHelpClicked(View v) {
        showInstallPrompt();
    }

    /**
     * The culture code comes from the language preference. Both retry paths call this method again
     * with the same location, which repeats the whole request.
     */
    private void loadNearbyLocations(Location location) {
        LocationsRequest request = new LocationsRequest();
        request.requestType = "NEAR";
        request.cultureCode = Prefs.getLanguage(this).getCode();
        request.latitude = location.getLatitude();
        request.longitude = location.getLongitude();
        ApiClient apiClient = new ApiClient();
        apiClient.getLocations(this, request.toString(), ApiClient.findContentView(this), new ApiClient.ApiCallback() {
            private void retryAfterFailure(Location location) {
                loadNearbyLocations(location);
            }

            private void retryAfterError(Location location) {
                loadNearbyLocations(location);
            }

            @Override
            public void receivedResult(String jsonResponse, ApiClient.ApiResult result) {
                StandardResponse entityResponse = StandardResponse.fromJSONString(jsonResponse);
                // "FAILED" and "ERROR" results offer a retry. Any other result is parsed as a
                // locations list and sorted by distance from the queried position before it is
                // shown.
                switch (entityResponse.result) {
                    case "FAILED":
                    case "ERROR":
                        RetryDialog.create(LocationSearchActivity.this, () ->
                                        retryAfterFailure(location),
                                getString(R.string.general_retry_title),
                                getString(R.string.general_retry_message)).show();
                        break;
                    default:
                        LocationsResponse locationsResponse = LocationsResponse.fromJSONString(jsonResponse);
                        com.obratra.android.objects.Location.sortByDistance(location, locationsResponse.locations);
                        showLocations(locationsResponse);
                }
            }

            @Override
            public void errorHappened(String error, ApiClient.ApiResult result) {
                RetryDialog.create(LocationSearchActivity.this, () ->
                                retryAfterError(location),
                        getString(R.string.general_retry_title),
                        getString(R.string.general_retry_message)).show();
            }
        });
    }

    /**
     * The caller reads the code from the "l" extra; finish closes this screen right away.
     */
    private void returnLocationCode(String locationCode) {
        Intent intent = new Intent();
        intent.putExtra("l", locationCode);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_search);
        ActivityHelper.setupWindow(this);
        ActivityHelper.applyWindowInsets(findViewById(R.id.container));
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        EditText searchText = findViewById(R.id.locationText);
        if (searchText != null) {
            searchText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            searchText.setOnEditorActionListener((TextView textView, int actionId, KeyEvent event) -> onSearchAction(textView, actionId, event));
        }
        requestLocationAndLoad();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_location_search, menu);
        MenuItem helpMenuItem = menu.findItem(R.id.action_install);
        if (helpMenuItem != null) {
            View actionView = helpMenuItem.getActionView();
            if (actionView != null) {
                actionView.setOnClickListener(v -> onHelpClicked(v));
            }
            helpMenuItem.setVisible(true);
        }
        return true;
    }

    /**
     * A tapped list row returns its code just as typed text would.
     */
    @Override
    public void onLocationSelected(com.obratra.android.objects.Location location) {
        returnLocationCode(location.locationCode);
    }

    @Override
    public void onStaySelected(com.obratra.android.objects.Location location) {
    }

    @Override
    public void onEVCancelled(ActiveItem item) {
    }

    @Override
    public void onStayCancelled(ActiveItem item) {
    }

    @Override
    public void onStayExtendClicked(ActiveItem item) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == locationRequestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestLocationAndLoad();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
