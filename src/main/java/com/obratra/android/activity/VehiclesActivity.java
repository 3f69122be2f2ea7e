/*
 * Shows the vehicles as a card grid and reloads them after each add or edit. onCreate binds the
 * swipe-to-refresh layout and the recycler view, then calls loadVehicles. loadVehicles deletes the
 * vehicle cache and asks MerchantLoader for the list. onVehiclesLoaded stores the array and builds
 * a fresh grid and adapter. Adding or selecting a vehicle opens VehicleEditDialog, either empty or
 * with that vehicle, and its listener clears the cache and reloads. The stored array lets a
 * configuration change rebuild the grid without fetching again.
 */
package com.obratra.android.activity;

import app.adapters.VehicleListAdapter;
import app.core.ActivityHelper;
import app.data.MerchantLoader;
import app.dialogs.VehicleEditDialog;

import callback.VehicleListener;
import callback.VehicleSelectionListener;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obratra.android.R;
import com.obratra.android.objects.Dimensions;
import com.obratra.android.objects.Vehicle;

/**
 * A Management Screen for the {@link Vehicle Vehicles}.
 *
 * This is so the users can add or edit the {@link Vehicle Vehicles} shown in a card grid.
 */
public class VehiclesActivity extends ObraTraActivity implements VehicleSelectionListener {

    private final String cacheKey = "CacheCallVehicleRequest";

    /**
     * Set in onCreate; loadVehicles does nothing while it is null.
     */
    private RecyclerView recyclerView = null;
    /**
     * The last loaded list, reused whenever the grid is rebuilt.
     */
    private Vehicle[] vehicles = null;

    /**
     * Launches a blank vehicle editor.
     */
    private void showAddVehicleDialog() {
        // Both listener methods do the same thing: drop the vehicle cache and reload.
        VehicleEditDialog editVehicleDialog = new VehicleEditDialog(this, new VehicleListener() {
            @Override
            public void onVehicleAdded(Vehicle vehicle) {
                MerchantLoader.deleteCacheFile(VehiclesActivity.this, MerchantLoader.MerchantDataType.Vehicles);
                refreshAfterChange(VehiclesActivity.this);
            }
            @Override
            public void refresh() {
                MerchantLoader.deleteCacheFile(VehiclesActivity.this, MerchantLoader.MerchantDataType.Vehicles);
                refreshAfterChange(VehiclesActivity.this);
            }
        });
        editVehicleDialog.show();
    }

    /**
     * Sets up vehicle card grid.
     */
    private void setupRecyclerView() {
        // The span count comes from Dimensions.getDashboardWidth, so calling this again after a
        // rotation can change the number of columns.
        GridLayoutManager manager = new GridLayoutManager(this, Dimensions.getDashboardWidth(this));
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // A new adapter is made on each call, holding the current array and this activity as the
        // selection listener.
        VehicleListAdapter vehicleListAdapter = new VehicleListAdapter(this, vehicles, false, this);
        recyclerView.setAdapter(vehicleListAdapter);
    }

    /**
     * A static entry point the dialog listeners use to trigger a reload.
     */
    static void refreshAfterChange(VehiclesActivity activity) {
        activity.loadVehicles();
    }

    /**
     * Invalidates the cached vehicles and loads them again.
     */
    private void loadVehicles() {
        // Skips loading when the layout has no recycler view, since the result would have nowhere
        // to show.
        if (recyclerView == null) return;
        MerchantLoader.MerchantDataType type = MerchantLoader.MerchantDataType.Vehicles;
        MerchantLoader.deleteCacheFile(this, type);
        // The result comes back through onVehiclesLoaded; the call name is not used.
        MerchantLoader.loadData(this, (MerchantLoader.VehiclesCallback) (vehicles, callName) -> onVehiclesLoaded(vehicles, callName), type, "34");
    }

    private void onVehiclesLoaded(Vehicle[] vehicles, String callName) {
        // The stored array is replaced before the rebuild, so a later configuration change shows
        // the same data.
        this.vehicles = vehicles;
        setupRecyclerView();
    }

    private void onRefreshRequested(SwipeRefreshLayout layout) {
        // Stops the spinner at once. The reload runs afterwards and does not touch the spinner.
        layout.setRefreshing(false);
        loadVehicles();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Set the View
        setContentView(R.layout.activity_vehicles);
        setCurrentFragment(null);
        //Apply default settings.
        ActivityHelper.setupWindow(this);
        //Apply insets to screen.
        ActivityHelper.applyWindowInsets(findViewById(R.id.container_screen));

        SwipeRefreshLayout swipeRV = findViewById(R.id.refresh_layout);
        if (swipeRV != null) {
            // The refresh gesture is wired only when the layout contains the refresh view.
            swipeRV.setOnRefreshListener(() -> onRefreshRequested(swipeRV));
        }
        //Fetch the recycler for vehicle card layout.
        recyclerView = findViewById(R.id.vehicle_recycler_view);
        // Runs after recyclerView is assigned, because loadVehicles returns early while it is
        // null.
        loadVehicles();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            parentOnBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onVehicleSelected(Vehicle vehicle) {
        // The same listener as for adding, but the dialog is given the selected vehicle to edit.
        VehicleEditDialog editVehicleDialog = new VehicleEditDialog(this, new VehicleListener() {
            @Override
            public void onVehicleAdded(Vehicle vehicle) {
                MerchantLoader.deleteCacheFile(VehiclesActivity.this, MerchantLoader.MerchantDataType.Vehicles);
                refreshAfterChange(VehiclesActivity.this);
            }
            @Override
            public void refresh() {
                MerchantLoader.deleteCacheFile(VehiclesActivity.this, MerchantLoader.MerchantDataType.Vehicles);
                refreshAfterChange(VehiclesActivity.this);
            }
        }, vehicle);
        editVehicleDialog.show();
    }

    @Override
    public void onAddVehicleClicked() {
        showAddVehicleDialog();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Called only when the activity handles the change itself. It rebuilds the grid from the
        // stored array without reloading.
        super.onConfigurationChanged(newConfig);
        //Reapply portrait / landscape layout and spanning count.
        setupRecyclerView();
    }
}
