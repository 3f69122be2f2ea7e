/*
 * Shows a Google map of locations with clustered markers, plus two slide-up panels: a locations
 * list and a single location's information. onCreateView looks up the child map and panel
 * fragments and fetches the device location before building the list content. onMapReady then
 * wires a cluster manager and renderer to the map. Camera moves are debounced by a Timer into
 * region loads on the list content, whose results return through displayedLocationList to rebuild
 * the markers. Marker, cluster and list selections all lead to onLocationSelected and
 * selectMapMarker, which share markerList, selectedMarker and selectedLocation. A global-layout
 * listener, added in onStart and removed in onStop, collapses the list when the window shrinks.
 */
package com.obratra.android.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import callback.ActiveItemListener;
import callback.RegisterClickedListener;
import callback.MapControl;
import callback.StayEventListener;

import app.core.ActivityHelper;
import app.core.ClusterRenderer;
import app.core.LocationHelper;
import app.core.RatingPrompt;
import app.dialogs.ErrorDialog;
import app.dialogs.RetryDialog;
import app.slideup.SlideUpContentLocations;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.GoogleMap;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import rating.StayAuthClient;
import rating.StayAuthClientFactory;
import rating.StayAuthResult;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.obratra.android.R;
import com.obratra.android.activity.ExtendStayActivity;
import com.obratra.android.activity.HomeActivity;
import com.obratra.android.io.Response.LocationsResponse;
import com.obratra.android.objects.ActiveItem;
import com.obratra.android.objects.Alert;
import com.obratra.android.objects.ObraTraClusterItem;
import com.obratra.android.ui.SlideUpFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * One instance serves as map, cluster, camera, layout and stay/list callback target, so the
 * slide-up content and the cluster manager all act on the same marker and selection state held
 * below.
 */
public class LocationDisplayFragment extends Fragment implements GoogleMap.OnMarkerClickListener, ActiveItemListener, OnMapReadyCallback, MapControl, ViewTreeObserver.OnGlobalLayoutListener, StayEventListener, GoogleMap.OnCameraMoveListener, ClusterManager.OnClusterClickListener, ClusterManager.OnClusterItemClickListener
{
    private static final String TAG = "ExampleApp.LocationDisplayFragment";

    // CLUSTER MANAGER
    private ClusterManager clusterManager;

    /**
     * One cluster item per distinct locationCode from the latest refresh; cleared and refilled in
     * displayedLocationList and searched linearly by locationCode when a location is selected.
     */
    private final ArrayList<ObraTraClusterItem> markerList = new ArrayList<>();

    private GoogleMap mMap;

    /**
     * Stays null until a displayedLocationList location fetch returns a non-null fix; while null,
     * each displayedLocationList call fetches again and may move the camera.
     */
    private Location lastKnownLocation;

    private SlideUpFragment locationSlideUpContainer = null;
    private SlideUpContentLocations slideUpContentLocations = null;
    private SlideUpFragment informationSlideUpContainer = null;

    private LocationInformationFragment locationInformationFragment = null;

    public static final int ANIMATE_CAMERA_ZOOM = 15;

    /**
     * Last measured drawer_layout height, used as the baseline that onGlobalLayout compares the
     * new height against.
     */
    private int loadScreenAvailableHeight = 0;

    /**
     * Filled only from search responses that carry IDs; its value at onMapReady time is what the
     * ClusterRenderer is constructed with.
     */
    private int[] activeStayLocationIds = null;
    private com.obratra.android.objects.Location[] locations = null;

    /**
     * selectedMarker is the item whose selected flag is set; selectedLocation is kept apart so
     * freshly built items can be re-flagged after a refresh.
     */
    private ObraTraClusterItem selectedMarker = null;
    private com.obratra.android.objects.Location selectedLocation = null;

    /**
     * Pending debounce timer for camera moves; TIMER_REFRESH_NEAR is its delay in milliseconds.
     */
    private Timer mapMoveTimer = null;
    public static final int TIMER_REFRESH_NEAR = 400;

    /**
     * True while search results are listed; onCameraMove then skips region reloads.
     * updatedSelected and onLocationSelected clear it.
     */
    private boolean searchDisplayed = false;

    private ClusterRenderer clusterRenderer = null;

    public static final String REQUEST_TYPE_SEARCH = "SEARCH";

    private static final int MAX_FAILURE_COUNT = 3;
    /**
     * Counts down on each failed attempt to attach the list content: starting at 3, three failures
     * each show a retry dialog (3→2→1→0) and the fourth shows the error dialog.
     */
    private int failureRetryCount = MAX_FAILURE_COUNT;

    /**
     * Set by the host; onStayCreated passes the mobile number to it when the user chose to create
     * an account.
     */
    public RegisterClickedListener registerClickedCallback = null;

    /**
     * Returns the drawer_layout height, or 0 when the view or layout is missing; a 0 result makes
     * the next diff in onGlobalLayout equal to the previous height.
     */
    private int getScreenAvailableHeight()
    {
        Rect r = new Rect(); //Rect will hold the area you provide
        if(getView() == null)
            return 0;

        View startView = getView().findViewById(R.id.drawer_layout);
        if(startView == null)
            return 0;

        startView.getWindowVisibleDisplayFrame(r);

        return startView.getHeight();
    }

    @Override
    public void onGlobalLayout()
    {
        try {
            // Calculate the differences and collapse the slide up if keyboard is open
            int availableHeight = getScreenAvailableHeight();
            // Positive when the layout shrank, e.g. 1800 → 1100 gives 700, which is over 100 and
            // collapses the list; the baseline is updated first so the next pass compares against
            // 1100.
            int diff = loadScreenAvailableHeight - availableHeight;
            loadScreenAvailableHeight = availableHeight;

            // Listen for keyboard open events
            if (diff > 100) {
                if (locationSlideUpContainer != null) {
                    // Registers this fragment as the panel's listener before collapsing it.
                    locationSlideUpContainer.setListener(this);
                    locationSlideUpContainer.collapse();
                }
            }
        } catch(Exception e)
        {
            e.getMessage();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if(getView() == null)
            return;

        // Run once the Activity has loaded
        View parentLayout = getView().findViewById(R.id.drawer_layout);
        // Posting defers the measurement until the layout has been laid out, and the listener is
        // added only after the baseline is stored so the first callback compares against a real
        // height.
        parentLayout.post(() -> {
            loadScreenAvailableHeight = getScreenAvailableHeight();
            // Listen to keyboard layout
            parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        });
    }

    @Override
    public void onStop() {
        super.onStop();

        if(getView() == null)
            return;

        // Stop listening to keyboard layout
        View parentLayout = getView().findViewById(R.id.drawer_layout);
        // Pairs the registration in onStart so the tree observer stops calling into this fragment
        // while it is stopped.
        parentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onStayCreated(int stayId, boolean createAccount, String mobileNumber) {
        // The information panel is closed first so the locations panel is showing again before it
        // is switched to the active filter and reloaded with the new stay's ID.
        onLocationInformationClosed();
        if(slideUpContentLocations != null)
        {
            slideUpContentLocations.setMode(MapControl.LocationFilter.active);
            slideUpContentLocations.loadActiveItems(true, stayId);

            if(createAccount) {
                if(registerClickedCallback != null)
                    registerClickedCallback.onRegisterClicked(mobileNumber);
            }
            else
            {
                // The rating prompt is only considered when no account is being created;
                // authenticate is asynchronous and a failed task is ignored.
                if (RatingPrompt.shouldShowRatingPrompt(getContext())) {
                    if(getContext() == null)
                        return;

                    StayAuthClient stayAuthClient = StayAuthClientFactory.create(getContext());

                    stayAuthClient.authenticate().addOnCompleteListener(task -> {
                        if(task.isSuccessful()) {
                            StayAuthResult stayAuthResult = task.getResult();
                            // Launch the rating window.
                            if(getActivity() != null)
                                stayAuthClient.launch(getActivity(), stayAuthResult);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onStaySelected(com.obratra.android.objects.Location location) {
        // Only locations flagged showOnMap move the map; the list snaps to index 1 either way.
        if(location.showOnMap)
            selectMapMarker(location);

        locationSlideUpContainer.snapTo(1);
    }

    @Override
    public void updatedSelected()
    {
        searchDisplayed = false;
    }

    @Override
    public void searchStarted()
    {
        if (locationSlideUpContainer == null)
            return;

        // A started search raises the list to snap index 2.
        locationSlideUpContainer.snapTo(2);
    }

    @Override
    public void onStayExtendClicked(ActiveItem activeItem) {
        Intent myIntent = new Intent(getContext(), ExtendStayActivity.class);
        myIntent.putExtra("argStay", activeItem);
        // Request code 1789 is matched in onActivityResult to reload the active stays when the
        // extension screen returns RESULT_OK.
        startActivityForResult(myIntent, 1789);
    }

    @Override
    public void onStayCancelled(ActiveItem activeItem) {
        slideUpContentLocations.loadActiveItems(true, 0);
    }

    @Override
    public void onEVCancelled(ActiveItem activeItem) {
        slideUpContentLocations.loadActiveItems(true, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
       // Any other request code goes to the superclass.
       if(requestCode == 1789)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                if(slideUpContentLocations != null)
                {
                    // Reload active stays
                    slideUpContentLocations.loadActiveItems(true, 0);
                }
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_location_display, container, false);

        try
        {
             // Get Map Fragment which requires childFragmentManager
             FragmentManager fm = getChildFragmentManager();

             // The map is nested in this fragment's layout, so it is found through the child
             // fragment manager; getMapAsync later calls onMapReady.
             SupportMapFragment mapFragment = (SupportMapFragment)fm.findFragmentById(R.id.map);
             
             // Get the map asynchronously
             if(mapFragment != null)
                mapFragment.getMapAsync(this);

            // Load the map slide ups
             
             informationSlideUpContainer = (SlideUpFragment)fm.findFragmentById(R.id.location_information_slide_up_container);

             if (informationSlideUpContainer != null) {
                 // The information panel starts hidden and is only shown through
                 // onLocationSelected.
                 informationSlideUpContainer.hide();
             }

             locationSlideUpContainer = (SlideUpFragment)fm.findFragmentById(R.id.locations_slide_up_container);
             
         } catch (IllegalStateException e)
         {
             e.getClass().toString();
        }
        
        // The location fetch is asynchronous, so slideUpContentLocations stays null until its
        // callback runs, possibly after this method returns; methods that use it check for null.
        // The callback then attaches it to the list panel.
        getLastKnownLocation(getActivity(), object ->
        {
            final Location location = (Location) object;

            slideUpContentLocations = SlideUpContentLocations.newInstance(getActivity(), LocationDisplayFragment.this, LocationDisplayFragment.this, location);

            setSlideUpLocationsContent();
        });

        // Check if there is a notification for the user
        if(getActivity() != null)
            Alert.checkSystemMessages(getActivity(), getActivity().getSupportFragmentManager());
        
        return view;
    }
    
    @Override
    public void onMapReady(final GoogleMap map)
    {
        if(getContext() == null)
            return;
        
        mMap = map;
            
        //Customise the styling of the base map using a raw resource file.
        try
        {
            // Applies a map style from a raw resource; if the resource is missing the map keeps
            // its default style.
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.master_map_style));
        }
        catch (Resources.NotFoundException e)
        {
            e.getClass().toString();
        }
            
        // Marker Clusters

        clusterManager = new ClusterManager(getContext(), mMap);
        clusterManager.setOnClusterClickListener(this);
        clusterManager.setOnClusterItemClickListener(this);

        // The renderer gets whatever active-stay IDs are known at this moment; later search
        // responses update its locationIds field.
        clusterRenderer = new ClusterRenderer(getContext(), mMap, clusterManager, activeStayLocationIds);
        clusterRenderer.setAnimation(true);

        clusterManager.setRenderer(clusterRenderer);

        mMap.setOnCameraIdleListener(clusterManager);
        mMap.setOnMarkerClickListener(clusterManager);

        mMap.setOnCameraMoveListener(LocationDisplayFragment.this);

        defaultMapPadding();

        // Zoom is applied first, then the centre is moved to the default location while keeping
        // zoom 7.
        mMap.moveCamera(CameraUpdateFactory.zoomTo(7));
        mMap.moveCamera(CameraUpdateFactory.newLatLng(LocationHelper.DEFAULT_LOCATION));
    }

    @Override
    public boolean onMarkerClick(Marker marker)
    {
        marker.getTag();

        com.obratra.android.objects.Location location = null;

        // Only markers tagged with a Location trigger selection; others still raise the list, and
        // returning true consumes the click so the map's default marker behaviour does not run.
        if(marker.getTag() instanceof com.obratra.android.objects.Location)
        {
            location = (com.obratra.android.objects.Location) marker.getTag();
            onLocationSelected(location);
        }

        FragmentManager fragmentManager = null;

        if(locationSlideUpContainer != null)
        {
            locationSlideUpContainer.raiseToSnap(1);

            try
            {
                fragmentManager = locationSlideUpContainer.getChildFragmentManager();
            } catch (IllegalStateException e)
            {
                e.getClass().toString();
            }
        }

        if(fragmentManager != null)
        {
            // "LOCATIONS_LIST" is the tag the list content is attached under in
            // setSlideUpLocationsContent.
            SlideUpContentLocations locationSlideUpFragment = (SlideUpContentLocations) fragmentManager.findFragmentByTag("LOCATIONS_LIST");
            if(locationSlideUpFragment != null && location != null)
                locationSlideUpFragment.scrollToLocation(location);
        }

        return true;
    }

    @Override
    public void getLastKnownLocation(Activity activity, OnSuccessListener locationCallback)
    {
        // Delegates to LocationHelper; callers cast the callback object to
        // android.location.Location.
        LocationHelper.fetchLocation(activity, locationCallback);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void centreMapOnUser()
    {
        if(mMap == null)
            return;

        // Jumps (no animation) to the user's fix at zoom 15, then turns on the my-location layer
        // when either location permission is granted; a null fix leaves the map untouched.
        getLastKnownLocation(getActivity(), object ->
        {
            final Location location = (Location) object;

            if(location == null)
                return;

            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

            try
            {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, ANIMATE_CAMERA_ZOOM));
            }
            catch(Exception e)
            {
                e.getMessage();
            }

            try
            {
                if (hasLocationPermission())
                    mMap.setMyLocationEnabled(true);
            }
            catch(Exception e)
            {
                e.getMessage();
            }
        });
    }

    private void defaultMapPadding() {

        if(getActivity() == null || mMap == null)
            return;

        // Converts 120 dp to pixels and reserves that space at the bottom of the map.
        int adjustHeight = ActivityHelper.dpToPx(getActivity(), 120);

        mMap.setPadding(0, 0, 0, adjustHeight);
    }

    private void selectedMapPadding() {
        if(mMap == null)
            return;

        // Uses the list panel's middle snap height as bottom padding so a camera move targets the
        // centre of the area above that panel; selectMapMarker restores the default when its
        // animation ends.
        mMap.setPadding(0, 0, 0, locationSlideUpContainer.snapHeights[1]);
    }

    public CameraPosition getCameraPosition()
    {
        if(mMap == null)
            return null;

        return mMap.getCameraPosition();
    }

    /**
     * Returns true when the back press was consumed: a visible information panel is closed,
     * otherwise a raised list is dropped to snap 0; false lets the host handle it.
     */
    public boolean onBackClicked()
    {
        if(informationSlideUpContainer == null)
            return false;

        if(informationSlideUpContainer.visible)
        {
            if(locationInformationFragment != null)
                locationInformationFragment.close();

            return true;
        }

        if(locationSlideUpContainer.snapIndex > 0)
        {
            locationSlideUpContainer.snapTo(0);

            return true;
        }

        return false;
    }
    
    @Override
    public boolean onClusterItemClick(ClusterItem clusterItem)
    {
        return onClusterItemClick((ObraTraClusterItem) clusterItem);
    }

    @Override
    public boolean onClusterClick(Cluster cluster) {
        // A cluster with fewer than two items is consumed without moving the camera.
        if(cluster.getSize() < 2)
            return true;

        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();

        for (Object object : cluster.getItems())
        {
            if(object instanceof ObraTraClusterItem){
                ObraTraClusterItem clusterItem = (ObraTraClusterItem)object;

                boundsBuilder.include(new LatLng(clusterItem.location.latitude, clusterItem.location.longitude));
            }
        }

        LatLngBounds bounds = boundsBuilder.build();

        // Moves the camera to the smallest bounds containing every ObraTraClusterItem's
        // coordinates, with no extra padding.
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));

        return true;
    }

    /**
     * Typed path reached through the ClusterItem override: selects the item's location, raises the
     * list and scrolls it to that location; true always consumes the click.
     */
    public boolean onClusterItemClick(ObraTraClusterItem clusterItem)
    {
        com.obratra.android.objects.Location location = clusterItem.location;
        onLocationSelected(location);

        FragmentManager fragmentManager = null;

        if(locationSlideUpContainer == null)
            return true;

        locationSlideUpContainer.raiseToSnap(1);

        try
        {
            fragmentManager = locationSlideUpContainer.getChildFragmentManager();
        } catch (IllegalStateException e)
        {
            e.getClass().toString();
        }

        if(fragmentManager == null)
            return true;

        SlideUpContentLocations locationSlideUpFragment = (SlideUpContentLocations) fragmentManager.findFragmentByTag("LOCATIONS_LIST");
        if(locationSlideUpFragment != null)
            locationSlideUpFragment.scrollToLocation(location);

        return true;
    }

     private boolean hasLocationPermission() {
        if (getContext() == null)
            return false;

        // Returns true as soon as either fine or coarse location permission is granted.
        List<String> requiredPermissions = ListHelper.toList(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        );

        for (String permission : requiredPermissions)
        {
            int permissionResult = ContextCompat.checkSelfPermission(getContext(), permission);
            if (permissionResult == PackageManager.PERMISSION_GRANTED)
                return true;
        }

        return false;
    }
    

    private void setSlideUpLocationsContent()
    {
        // showContent returning false counts as a failure; the retry dialog calls this method
        // again, so each retry consumes one of failureRetryCount.
        if(locationSlideUpContainer.showContent(slideUpContentLocations, "LOCATIONS_LIST"))
        {
            locationSlideUpContainer.show();
            slideUpContentLocations.checkActiveStays();
        }
        else
        {
            if(failureRetryCount > 0)
            {
                showFailureDialog();

                failureRetryCount -= 1;
            }
            else
            {
                showErrorDialog();
            }
        }
    }

    private void showErrorDialog()
    {
        // The panel is hidden before the dialog; the isAdded check guards getString, which needs
        // the fragment attached.
        locationSlideUpContainer.hide();

        if(!isAdded())
            return;

        ErrorDialog messageDialog = ErrorDialog.createWithAction(getContext(),
                getString(R.string.error_message_data_access),
                this::restartApp,
                getString(R.string.button_text_try_again));

        messageDialog.show();
    }

    private void restartApp()
    {
        if(getContext() == null)
            return;

        if(getActivity() == null)
            return;

        // Starts HomeActivity and then finishes every activity in this task's affinity, giving the
        // app a fresh start.
        Intent mStartActivity = new Intent(getContext(), HomeActivity.class);
        getContext().startActivity(mStartActivity);
        getActivity().finishAffinity();
    }

    private void showFailureDialog()
    {
        locationSlideUpContainer.hide();

        if(!isAdded())
            return;

        RetryDialog retryDialog = RetryDialog.create(getContext(), this::setSlideUpLocationsContent, getString(R.string.error_message_load_locations), getString(R.string.error_message_retry_title));
        retryDialog.show();
    }

    @Override
    public void slideToAtLeast(int snapIndex) {
        if(locationSlideUpContainer == null)
            return;

        locationSlideUpContainer.raiseToSnap(snapIndex);
    }

    @Override
    public void slideToMiddle() {
        if(locationSlideUpContainer == null)
            return;

        locationSlideUpContainer.snapTo(1);
    }

    @Override
    public void onLocationSelected(com.obratra.android.objects.Location location)
    {
        // Both panels are needed to swap the information view in.
        if (locationSlideUpContainer == null || informationSlideUpContainer == null)
            return;

        // Only locations with coordinates move the map.
        if(location.hasLocation())
            selectMapMarker(location);

        searchDisplayed = false;

        locationInformationFragment = LocationInformationFragment.newInstance(location, LocationDisplayFragment.this);

        // Only when the information content attaches is the list hidden and the information panel
        // shown at its middle snap; onLocationInformationClosed reverses this.
        if (informationSlideUpContainer.showContent(locationInformationFragment, "LOCATION_INFORMATION_FRAGMENT"))
        {
            locationSlideUpContainer.hide();

            informationSlideUpContainer.show();

            informationSlideUpContainer.snapTo(1);
        }
    }

    @Override
    public void onLocationInformationClosed()
    {
        if(informationSlideUpContainer != null)
        {
            // Drops to snap 0 before hiding so the panel next appears from the bottom.
            informationSlideUpContainer.snapTo(0);
            informationSlideUpContainer.hide();
            if(locationSlideUpContainer != null)
                locationSlideUpContainer.show();
        }
    }

    /**
     * Selects the marker on the map.
     *
     * @param location the location to select.
     */
    
    public void selectMapMarker(final com.obratra.android.objects.Location location)
    {
        if (location == null)
            return;

        updateSelectedMarkerIcon(location);

        ObraTraClusterItem selectedMarker = null;

        // Finds the cluster item with the same locationCode; the camera then zooms to 15 on the
        // location using the selection padding.
        for (ObraTraClusterItem obraTraMarker : markerList)
        {
            if(obraTraMarker.location.locationCode.equals(location.locationCode))
            {
                selectedMarker = obraTraMarker;
                break;
            }
        }

        if(selectedMarker != null)
            updateSelectedMarkerIcon(selectedMarker);

        selectedMapPadding();

        LatLng coordinates = new LatLng(location.latitude, location.longitude);

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(coordinates, ANIMATE_CAMERA_ZOOM);

        // Default padding is restored on both finish and cancel, so an interrupted animation does
        // not leave the selection padding in place.
        mMap.animateCamera(cameraUpdate, new GoogleMap.CancelableCallback()
        {
            @Override
            public void onFinish() { defaultMapPadding(); }
            @Override
            public void onCancel() { defaultMapPadding(); }
        });
    }

    /**
     * Removing and re-adding each item makes the cluster manager rebuild it with its changed
     * selected flag; the previous selection is cleared and re-added first.
     */
    private void updateSelectedMarkerIcon(ObraTraClusterItem clusterItem) {

        // Collect the locations that have active stays
        ArrayList<com.obratra.android.objects.Location> activeStayLocations = new ArrayList<>();
        if(activeStayLocationIds != null) {
            for (int locationID : activeStayLocationIds) {
                for (com.obratra.android.objects.Location location : locations) {
                    if(locationID == location.locationID)
                        activeStayLocations.add(location);
                }
            }
        }

        if(selectedMarker != null) {
            selectedMarker.selected = false;
            clusterManager.removeItem(selectedMarker);
            clusterManager.addItem(selectedMarker);
        }

        selectedMarker = clusterItem;
        selectedMarker.selected = true;
        selectedLocation = selectedMarker.location;

        clusterManager.removeItem(clusterItem);
        clusterManager.addItem(selectedMarker);
    }

    private void updateSelectedMarkerIcon(com.obratra.android.objects.Location location)
    {
        // selectedLocation is stored even when no marker matches, so a later refresh can flag the
        // matching new item.
        selectedLocation = location;

        for (ObraTraClusterItem obraTraMarker : markerList)
        {
            if(obraTraMarker.location == null)
                continue;

            if(obraTraMarker.location.locationCode.equals(location.locationCode))
            {
                updateSelectedMarkerIcon(obraTraMarker);
                break;
            }
        }
    }

    /* TIMER */

    @Override
    public void onCameraMove()
    {
        // Camera moves are ignored while search results are shown or while displayedLocationList
        // is moving the camera, so moves made by code do not start a region reload.
        if(searchDisplayed)
            return;

        if(slideUpContentLocations != null && !slideUpContentLocations.animating && isAdded())
            startNearTimer();
    }

    /**
     * Each move cancels the pending timer, so only the last move in a burst loads: moves at 0, 150
     * and 300 ms give one load at 700 ms.
     */
    public void startNearTimer()
    {
        if(mapMoveTimer != null)
        {
            mapMoveTimer.cancel();
            mapMoveTimer = null;
        }

        mapMoveTimer = new Timer();

        mapMoveTimer.schedule(new TimerTask() {
            @Override
            public void run()
            {
                if(getActivity() == null)
                    return;

                // TimerTask runs on the timer's background thread, while GoogleMap must be used on
                // the main thread, so the camera read and load are posted to the UI thread.
                getActivity().runOnUiThread(() -> {

                    if(mMap != null && slideUpContentLocations != null) {
                        double latitude = mMap.getCameraPosition().target.latitude;
                        double longitude = mMap.getCameraPosition().target.longitude;
                        float distance = mMap.getCameraPosition().zoom;
                        VisibleRegion viewingBounds = mMap.getProjection().getVisibleRegion();

                        slideUpContentLocations.loadLocationsInRegion(latitude, longitude, distance, viewingBounds);
                    }
                });

                // After posting, the timer cancels itself, ending its thread, and clears the
                // field.
                if(mapMoveTimer == null)
                    return;

                mapMoveTimer.cancel();
                mapMoveTimer = null;
            }
        }, TIMER_REFRESH_NEAR);
    }

    @Override
    public void closeSlideUp()
    {
        if(slideUpContentLocations == null || locationSlideUpContainer == null)
            return;

        locationSlideUpContainer.collapse();
    }

    @Override
    public void displayedLocationList(LocationsResponse listResponse, boolean forceSnapToMiddle, boolean updateMap, boolean refresh, boolean keepZoom)
    {
        // Raises the list to at least the middle snap.
        if(forceSnapToMiddle)
            slideToAtLeast(1);

        if(listResponse != null)
        {
            // Search responses apply selection padding and mark search mode; stored IDs change
            // only when the response has some, but the renderer receives the response's value as
            // is.
            if(listResponse.requestType.equals(REQUEST_TYPE_SEARCH))
            {
                selectedMapPadding();
                searchDisplayed = true;

                if(listResponse.activeStayLocationIDs != null)
                    activeStayLocationIds = listResponse.activeStayLocationIDs;

                if(clusterRenderer != null)
                    clusterRenderer.locationIds = listResponse.activeStayLocationIDs;
            }
        }

        if(refresh)
        {
            // On refresh, markers are rebuilt on the main looper: the list and cluster items are
            // cleared, then one item per distinct locationCode is added and cluster() redraws
            // them.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (mMap == null)
                    return;

                markerList.clear();
                clusterManager.clearItems();

                try
                {
                    if(getActivity() == null)
                        return;

                    getActivity().runOnUiThread(() -> {
                        if (hasLocationPermission())
                            mMap.setMyLocationEnabled(true);
                    });
                } catch (SecurityException e) {
                    e.getMessage();

                    if(getContext() == null)
                        return;

                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }

                if(listResponse != null)
                {
                    com.obratra.android.objects.Location[] locations = listResponse.locations;

                    if(locations == null)
                        return;

                    this.locations = locations;

                    for (com.obratra.android.objects.Location location : locations)
                    {
                        // Duplicate locationCodes in the response give a single item; the first
                        // occurrence wins.
                        boolean found = false;

                        for (ObraTraClusterItem existing : markerList)
                        {
                            if (existing.location.locationCode.equals(location.locationCode))
                            {
                                found = true;
                                break;
                            }
                        }

                        if(!found)
                        {
                            ObraTraClusterItem clusterItem = new ObraTraClusterItem(location);

                            // Items are new objects on each refresh, so the selected flag is
                            // restored by comparing codes with selectedLocation.
                            clusterItem.selected = selectedLocation != null && selectedLocation.locationCode.equals(location.locationCode);

                            markerList.add(clusterItem);
                            clusterManager.addItem(clusterItem);
                        }
                    }

                    if(getActivity() == null)
                        return;

                    getActivity().runOnUiThread(() -> {
                        clusterManager.setAnimation(true);
                        clusterManager.cluster();
                    });
                }
            });
        }

        if(lastKnownLocation == null)
        {
            getLastKnownLocation(getActivity(), object -> {
                final Location location = (Location) object;

                lastKnownLocation = location;

                if(updateMap && location != null && mMap != null)
                {
                    // animating stays true until the camera update ends so onCameraMove does not
                    // start a region reload for this move.
                    slideUpContentLocations.animating = true;

                    CameraUpdate cameraUpdate = null;
                    if(listResponse != null)
                    {
                        // getCentrePosition may return null, in which case the camera jumps to the
                        // user's fix at zoom 15.
                        cameraUpdate = listResponse.getCentrePosition(location, 0, keepZoom);
                    }

                    if(cameraUpdate == null)
                    {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()), ANIMATE_CAMERA_ZOOM));
                        slideUpContentLocations.animating = false;
                    }
                    else
                    {
                        mMap.animateCamera(cameraUpdate, new GoogleMap.CancelableCallback()
                        {
                            @Override
                            public void onFinish() {
                               slideUpContentLocations.animating = false;
                            }
                            @Override
                            public void onCancel() {
                                slideUpContentLocations.animating = false;
                            }
                        });
                    }
                }

            });
        }

        // Search responses end with the default padding restored.
        if(listResponse != null && listResponse.requestType.equals(REQUEST_TYPE_SEARCH))
            defaultMapPadding();
    }

    @Override
    public void onFavouriteChanged()
    {
        if(slideUpContentLocations == null)
            return;

        // Reload the list as it contains a favourite button
        slideUpContentLocations.refreshList();
    }

 }
