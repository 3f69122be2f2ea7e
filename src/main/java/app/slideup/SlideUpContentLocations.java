/*
 * A slide-up fragment that lists locations in one of four modes (active stays, near, favourites
 * and recent, where the text search also lives) and keeps a map in step through the MapControl
 * listener. Most loaders build a LocationsRequest, send it with ApiClient and, on a success
 * result, route the parsed response into showLocations, or into showActiveItems for stays. Those
 * two methods fill the RecyclerView and pass the same data to listener.displayedLocationList,
 * while loadLocationsInRegion sends its result to the map only. setMode owns the shared state
 * (listMode, recentMode and the visible mode indicator), and showLocations drops responses whose
 * request type does not match listMode. An AUTHENTICATION_FAILED result from any request goes to
 * FingerprintGate.lockCallback for logout.
 */
package app.slideup;

import app.adapters.ActiveItemListAdapter;
import app.adapters.LocationListAdapter;

import app.core.ActivityHelper;
import app.core.Compare;
import app.core.FingerprintGate;
import app.core.Prefs;
import app.core.SessionState;
import app.core.ViewAnimations;

import app.dialogs.RetryDialog;

import callback.ActiveItemListener;
import callback.FadeViewProvider;
import callback.MapControl;
import callback.NavigationController;

import notifications.StayNotifier;

import app.data.ApiClient;
import com.google.android.gms.tasks.OnSuccessListener;
import androidx.core.content.ContextCompat;
import com.google.android.gms.maps.model.VisibleRegion;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obratra.android.R;
import com.obratra.android.fragment.AccountRequiredFragment;
import com.obratra.android.io.Request.LocationsRequest;
import com.obratra.android.io.Response.LocationsResponse;
import com.obratra.android.io.Response.StandardResponse;
import com.obratra.android.objects.ActiveItem;
import com.obratra.android.objects.ActiveItems;
import com.obratra.android.objects.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Handles clicks for the mode buttons and the clear-search button in onClick, and supplies the
 * swipe-refresh container as its fade view.
 */
public class SlideUpContentLocations extends Fragment implements View.OnClickListener, FadeViewProvider {
    private final String tag = "SlideUpContentLocations";
    /**
     * Set by newInstance. Most load paths return early while it is null, but setMode,
     * showActiveMode and showNearMode call it directly, so it must be set before the view is
     * created.
     */
    public MapControl listener = null;
    /**
     * Handed unchanged to both the stay adapter and the location adapter.
     */
    public ActiveItemListener options = null;
    /**
     * Current filter. It stays null until setMode is first given a mode, and while null
     * reloadCurrentMode does nothing. showLocations compares each response's request type against
     * it.
     */
    public MapControl.LocationFilter listMode = null;
    public boolean loaded = false;
    public boolean animating = false;
    /**
     * Array shown by the last showLocations call. showActiveItems clears it, and scrollToLocation
     * uses it to map a location to a list position.
     */
    private Location[] locations = null;
    private Context context = null;
    /**
     * Last stays received. Location loaders set it to null before calling showLocations, so that
     * method's fallback to a stay list only applies when stays are still held.
     */
    private ActiveItems activeItems = null;
    /**
     * Indicator currently shown; setMode hides it before picking the next one, so at most one
     * indicator is visible.
     */
    private ImageView selectedModeButton = null;
    private SwipeRefreshLayout swipeRefresh = null;
    private RecyclerView recyclerView = null;
    private ImageView activeButton = null;
    private ImageView nearButton = null;
    private ImageView favouritesButton = null;
    private ImageView recentButton = null;
    private ImageView clearSearchButton = null;
    private ImageView footerIcon = null;
    private ImageView refreshIcon = null;
    private TextView titleView = null;
    private TextView headerText = null;
    private ConstraintLayout accountRequiredLayout = null;
    private EditText searchEditText = null;
    /**
     * Mirrors listMode == recent and drives the search field, clear button, title, footer icon and
     * swipe-refresh enablement.
     */
    private boolean recentMode = false;
    /**
     * Cached search result. Clicking the recent button re-shows it without a request; the clear
     * button sets it back to null.
     */
    private LocationsResponse recentResponse = null;
    /**
     * Both fine and coarse location are requested together, and onRequestPermissionsResult reads
     * the first entry, which is fine location.
     */
    private static String[] LOCATION_PERMISSIONS =
            {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Returns true if either location permission is granted. Otherwise it starts the system
     * request with code 456 and returns false, and the outcome arrives later in
     * onRequestPermissionsResult. With no context it returns false without asking.
     */
    private boolean hasLocationPermission() {
        if (this.getContext() == null) {
            return false;
        }
        int locationFinePermissionCheck =
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        int locationCoarsePermissionCheck =
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        // Coarse location alone is enough to pass; only when both are denied is the request made.
        if (locationFinePermissionCheck != PackageManager.PERMISSION_GRANTED &&
                locationCoarsePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), LOCATION_PERMISSIONS, 456);
            return false;
        }
        return true;
    }
    /**
     * Switches to near mode and, once location permission is present, asks the listener for the
     * last known location asynchronously. updateList is forwarded to loadNearLocations as its
     * updateMap argument.
     */
    private void centreOnLastLocation(final boolean updateList) {
        // The mode changes first, so the near indicator shows even when the location lookup below
        // fails.
        setMode(MapControl.LocationFilter.near);
        if (listener == null) {
            return;
        }
        if (!hasLocationPermission()) {
            if (getContext() == null) {
                return;
            }
            Toast.makeText(getContext(), R.string.f_error_location, Toast.LENGTH_SHORT).show();
            return;
        }
        // The listener is raw, so the result arrives as Object and is cast to a platform Location.
        listener.getLastKnownLocation(getActivity(), new OnSuccessListener() {
            @Override public void onSuccess(Object result) {
                handleLocation((android.location.Location)result);
            };
            public void handleLocation(android.location.Location location) {
                // A null location means none is known yet. That case ends in a toast, and no list
                // is loaded.
                if (location != null) {
                    loadNearLocations(location, updateList);
                    return;
                }
                if (getContext() == null) {
                    return;
                }
                if (getContext() != null) {
                    Toast.makeText(getContext(), R.string.f_error_location, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * Replaces the list with the account's stays and sends their locations to the map. locations
     * is set to null because the list no longer holds location rows.
     */
    private void showActiveItems(final ActiveItems activeItems, boolean updateMap,
                                 int startMode) {
        this.activeItems = activeItems;
        this.locations = null;
        if (listener == null) {
            return;
        }
        // Stays null when activeItems is null, in which case the recycler below is given no
        // adapter and shows nothing.
        final RecyclerView.Adapter[] adapter = {null};
        // Recycler view adapter
        if (activeItems != null) {
            // A null stay array becomes empty, so the sort, the adapter and the length check below
            // need no null checks.
            if (activeItems.stayItems == null) {
                activeItems.stayItems = new ActiveItem[0];
            }
            // Sort by status, then by end of stay for status 0 and by beginning of stay otherwise
            Arrays.sort(activeItems.stayItems,
                (item1, item2) -> {
                    int status1 = item1.getActiveItemStatusOrdinal();
                    int status2 = item2.getActiveItemStatusOrdinal();
                    if (status1 != status2) {
                        return Compare.compareInts(status1, status2);
                    }
                    // For example, statuses 1, 0, 0 give the two status-0 stays first, earliest
                    // end first, then the status-1 stay ordered by its begin time.
                    if (status1 == 0) {
                        return Compare.compareLongs(item1.dateTimeEndStay.getTime(),
                                                    item2.dateTimeEndStay.getTime());
                    }
                    return Compare.compareLongs(item1.dateTimeBeginStay.getTime(),
                                                item2.dateTimeBeginStay.getTime());
                });
            // A stay's answer may come after the home has put a new map in this one's place: its ticket still shows
            adapter[0] = new ActiveItemListAdapter(getActivity() == null ? (android.app.Activity) context : getActivity(),
                new ArrayList<>(Arrays.asList(this.activeItems.stayItems)), options, startMode);
        }
        if (recyclerView != null) {
            LinearLayoutManager llm = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(llm);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter[0]);
        }
        // With no stays the header message is shown and the map gets a null response.
        if (this.activeItems == null || this.activeItems.stayItems.length == 0) {
            headerText.setVisibility(View.VISIBLE);
            listener.displayedLocationList(null, updateMap, false, false, false);
        }
        else {
            // At least one active stay to show, hide the message text view
            headerText.setVisibility(View.GONE);
            ArrayList<Integer> displayedActiveStayLocationIDs = new ArrayList<>();
            ArrayList<Location> displayedActiveLocations = new ArrayList<>();
            // update map with active stay locations - displayedActiveStayLocationIDs
            Date now = new Date();
            for (ActiveItem activeItem : this.activeItems.stayItems) {
                // Only a stay whose begin is before now and whose end is after now is flagged as
                // current. For example, at 11:00 a stay running from 10:00 to 12:00 is flagged,
                // while one starting at 13:00 is not flagged but its location is still placed on
                // the map.
                if (activeItem.dateTimeBeginStay.before(now) && activeItem.dateTimeEndStay.after(now)) {
                    displayedActiveStayLocationIDs.add(activeItem.location.locationID);
                }
                displayedActiveLocations.add(activeItem.location);
            }
            // convert displayedActiveStayLocationIDs to an array
            int indexLocations = 0;
            // Unboxes the collected IDs into the int array that LocationsResponse expects.
            int[] activeStayLocationIDs = new int[displayedActiveStayLocationIDs.size()];
            for (Integer id : displayedActiveStayLocationIDs) {
                activeStayLocationIDs[indexLocations++] = id;
            }
            Location[] activeLocations = displayedActiveLocations.toArray(new Location[0]);
            // The response is built locally rather than parsed, so stays reach the map through the
            // same entry point as server results.
            LocationsResponse locRes = new LocationsResponse();
            locRes.activeStayLocationIDs = activeStayLocationIDs;
            locRes.locations = activeLocations;
            // All three trailing flags are false for stays.
            listener.displayedLocationList(locRes, updateMap, false, false, false);
        }
    }
    /**
     * Shows a server location response in the list and on the map. It returns without change for a
     * missing listener, a null response, or a response whose request type listMode does not match.
     */
    private void showLocations(LocationsResponse locationsResponse,
                               final boolean updateMap, boolean centreOnSelected) {
        if (listener == null) {
            return;
        }
        // A response with a null request type is always accepted. Otherwise a late answer for an
        // earlier mode, for example a near result arriving after switching to favourites, is
        // dropped when listMode.matches rejects it.
        if (locationsResponse == null ||
                (locationsResponse.requestType != null &&
                (!listMode.matches(locationsResponse.requestType)))) {
            return;
        }
        // Checked before any view changes, so a rejected session leaves the list as it was.
        if (locationsResponse.authenticationFailed()) {
            NavigationController controller = FingerprintGate.lockCallback;
            if (controller != null) {
                controller.logout();
            }
            return;
        }
        // Reveals the list and hides both the header message and the account-required panel.
        headerText.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        if (this.accountRequiredLayout != null) {
            this.accountRequiredLayout.setVisibility(View.GONE);
        }
        // Stored before the asynchronous adapter build, so scrollToLocation can resolve positions
        // straight away.
        this.locations = locationsResponse.locations;
        final RecyclerView.Adapter[] adapter = {null};
        // Recycler view adapter
        if (this.locations != null) {
            // The adapter is built once the last known location is available
            listener.getLastKnownLocation(getActivity(), new OnSuccessListener() {
                @Override public void onSuccess(Object result) {
                    setLocationsAdapter(adapter, locationsResponse, updateMap, centreOnSelected,
                            (android.location.Location)result);
                }
            });
        }
        else {
            // With no location array, any held stays are listed instead. If there are none, the
            // title and footer are hidden and the header message is shown.
            if (activeItems != null) {
                if (activeItems.stayItems == null) {
                    activeItems.stayItems = new ActiveItem[0];
                }
                adapter[0] = new ActiveItemListAdapter(getActivity(),
                    new ArrayList<>(Arrays.asList(activeItems.stayItems)), options, 0);
            }
            else {
                // Nothing to list, hide title and footer icon and show the header
                titleView.setVisibility(View.GONE);
                footerIcon.setVisibility(View.GONE);
                headerText.setVisibility(View.VISIBLE);
            }
        }
        if (recyclerView != null) {
            LinearLayoutManager llm = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(llm);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter[0]);
        }
        // Only recent mode sets this, and it is passed in two argument positions of
        // displayedLocationList.
        final boolean trimToFiveUntilFilter =
                listMode.equals(MapControl.LocationFilter.recent);
        ViewAnimations.fadeAlpha(recyclerView, 0.f, 1.f, 600);
        listener.displayedLocationList(locationsResponse, updateMap, trimToFiveUntilFilter,
                centreOnSelected, trimToFiveUntilFilter);
    }
    /**
     * Ignores the location beyond the null check and redraws the whole list. It is only reached
     * from scrollToLocation after that method has cast the adapter to LocationListAdapter.
     */
    private void refreshAdapterItem(Location location) {
        if (location == null) {
            return;
        }
        RecyclerView recyclerView = getRecyclerView();
        if (recyclerView != null) {
            LocationListAdapter adapter = (LocationListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Looks the view up on each call and returns null once the fragment's view is gone.
     */
    private RecyclerView getRecyclerView() {
        View view = getView();
        if (view == null) {
            return null;
        }
        return view.findViewById(R.id.location_recycler_view);
    }
    /**
     * Builds the location adapter with the user's last known location, which may be null, and uses
     * the locations field and the listMode current at callback time.
     */
    private void setLocationsAdapter(RecyclerView.Adapter[] adapter,
                                     LocationsResponse locationsResponse,
                                     boolean updateMap,
                                     boolean centreOnSelected,
                                     android.location.Location lastKnownLocation) {
        adapter[0] = new LocationListAdapter(getActivity(),
                locations, lastKnownLocation, options, listMode);
        recyclerView.setAdapter(adapter[0]);
        boolean trimToFiveUntilFilter =
                listMode.equals(MapControl.LocationFilter.recent);
        listener.displayedLocationList(locationsResponse, updateMap, trimToFiveUntilFilter,
                centreOnSelected, trimToFiveUntilFilter);
    }
    /**
     * Gaining focus tells the listener a search has started and shows the keyboard; losing it
     * hides the keyboard for the field's window.
     */
    private void onSearchFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            if (this.listener != null) {
                this.listener.searchStarted();
            }
            InputMethodManager imm = (InputMethodManager)getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(this.searchEditText, InputMethodManager.SHOW_IMPLICIT);
        } else {
            InputMethodManager imm = (InputMethodManager)getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.searchEditText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }
    /**
     * Only the search action is consumed, so other editor actions keep their default handling.
     */
    private boolean onSearchEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (this.listener != null) {
                // The text is read at submit time; an empty query is dropped inside
                // searchLocations.
                searchLocations(this.searchEditText.getText().toString());
            }
            return true;
        }
        return false;
    }
    /**
     * The spinner stops at once instead of waiting for the reload to answer.
     */
    private void onRefreshRequested() {
        this.swipeRefresh.setRefreshing(false);
        reloadCurrentMode();
    }
    /**
     * Used by checkActiveStays when the account has stays. The map centres on the user only with
     * location permission, which may trigger the permission request. Stays load without a map
     * update, and then the slide-up closes.
     */
    private void showActiveMode() {
        setMode(MapControl.LocationFilter.active);
        if (hasLocationPermission()) {
            listener.centreMapOnUser();
        }
        loadActiveItems(false, 0);
        if (listener != null) {
            listener.closeSlideUp();
        }
    }
    private void showNearMode() {
        // Changes mode to near, centres on user location, loads near locations and closes slide up view
        setMode(MapControl.LocationFilter.near);
        // Unlike showActiveMode, the map is centred here without checking permission first.
        listener.centreMapOnUser();
        centreOnLastLocation(false);
        if (listener != null) {
            listener.closeSlideUp();
        }
    }
    /**
     * Creates the fragment and stores the context, map listener and stay listener in fields. No
     * arguments Bundle is set here.
     */
    public static SlideUpContentLocations newInstance(
            Context context, MapControl mapControl, ActiveItemListener activeItemListener,
            android.location.Location lastKnownLocation) {
        SlideUpContentLocations fragment = new SlideUpContentLocations();
        // Kept as a fallback for when getActivity returns null, as in showActiveItems and
        // checkActiveStays.
        fragment.context = context;
        fragment.listener = mapControl;
        fragment.options = activeItemListener;
        return fragment;
    }
    private void centreAndLoadNear(android.location.Location lastLocation) {
        // Centre the map on the user and load nearby locations
        if (listener != null) {
            listener.centreMapOnUser();
        }
        // updateMap is false here because the map has just been centred.
        loadNearLocations(lastLocation, false);
    }
    /**
     * Reached after location permission is granted. A null location is ignored without a message.
     */
    private void onLocationReceived(android.location.Location location) {
        if (location != null) {
            centreAndLoadNear(location);
        }
    }
    /**
     * Used by pull-to-refresh. Recent has no case, which matches setMode disabling swipe refresh
     * in recent mode.
     */
    private void reloadCurrentMode() {
        if (this.listMode == null) {
            return;
        }
        switch (listMode) {
            case favourites: loadFavourites(); break;
            case near: centreOnLastLocation(false); break;
            case active: loadActiveItems(false, 0); break;
        }
    }
    /**
     * Loads favourites after checking the account. The request's search text carries the stored
     * favourites value.
     */
    private void loadFavourites() {
        headerText.setVisibility(View.GONE);
        setHeaderText(getString(R.string.f_info_loading));
        LocationsRequest locationsRequest = new LocationsRequest();
        // The request type is what the server answers with and what showLocations checks against
        // listMode.
        locationsRequest.requestType = "FAVOURITESFROMIDS";
        locationsRequest.cultureCode = Prefs.getLanguage(getActivity()).getCode();
        // Favourite locations are read from preferences and sent as the search text
        locationsRequest.searchText = Prefs.getStringPreference(getContext(),
                Prefs.PREFERENCE_FAVOURITE_LOCATIONS, "");
        // Without a login and a full account no request is sent. The account panel is shown and
        // refreshed, the slide-up opens to at least level 1, and the list is made invisible.
        if (!SessionState.isLoggedIn() || !SessionState.hasFullAccount(getContext())) {
            if (this.accountRequiredLayout != null) {
                this.accountRequiredLayout.setVisibility(View.VISIBLE);
                AccountRequiredFragment arf =
                        (AccountRequiredFragment)getChildFragmentManager()
                                .findFragmentById(R.id.account_required_fragment);
                if (arf != null) {
                    arf.refresh();
                }
                if (listener != null) {
                    listener.slideToAtLeast(1);
                }
            }
            recyclerView.setVisibility(View.INVISIBLE);
            return;
        }
        else if (this.accountRequiredLayout != null) {
            // INVISIBLE hides the panel but keeps its layout space, unlike the GONE used
            // elsewhere.
            this.accountRequiredLayout.setVisibility(View.INVISIBLE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
        }
        // On a network error a retry dialog reruns loadFavourites in full, including the account
        // check.
        new ApiClient().getLocations(getActivity(), locationsRequest.toString(),
            ApiClient.findContentView(getActivity()), new ApiClient.ApiCallback() {
                private void reload() {
                    loadFavourites();
                }
                @Override public void errorHappened(String result, final ApiClient.ApiResult type) {
                    RetryDialog.create(getActivity(), this::reload,
                                getString(R.string.f_dialog_retry_message),
                                getString(R.string.f_dialog_retry_button)).show();
                }
                @Override public void receivedResult(String result, ApiClient.ApiResult type) {
                    // Validate response and show errors
                    StandardResponse standardResponse = StandardResponse.fromJSONString(result);
                    // AUTHENTICATION_FAILED logs out, FAILED and ERROR toast the server's
                    // description, and any other result is treated as success and parsed as a
                    // location list.
                    switch (standardResponse.result) {
                        case "AUTHENTICATION_FAILED":
                            {
                                NavigationController controller = FingerprintGate.lockCallback;
                                if (controller != null) {
                                    controller.logout();
                                }
                            }
                            break;
                        case "FAILED":
                            Toast.makeText(getContext(), standardResponse.resultDescription,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case "ERROR":
                            Toast.makeText(getContext(), standardResponse.resultDescription,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            // Held stays are cleared so showLocations cannot fall back to them,
                            // and the map is updated.
                            activeItems = null;
                            LocationsResponse response =
                                    LocationsResponse.fromJSONString(result);
                            showLocations(response, true, false);
                            break;
                    }
                }
            }
        );
    }
    /**
     * Loads the recent list with no account check, showing the title and hiding the account panel
     * and header.
     */
    private void loadRecent() {
        titleView.setVisibility(View.VISIBLE);
        accountRequiredLayout.setVisibility(View.GONE);
        headerText.setVisibility(View.GONE);
        setHeaderText(getString(R.string.f_info_recent));
        LocationsRequest locationsRequest = new LocationsRequest();
        locationsRequest.requestType = "RECENT";
        locationsRequest.cultureCode = Prefs.getLanguage(getActivity()).getCode();
        new ApiClient().getLocations(getActivity(), locationsRequest.toString(),
            ApiClient.findContentView(getActivity()), new ApiClient.ApiCallback() {
                private void reload() {
                    loadRecent();
                }
                @Override public void errorHappened(String result, final ApiClient.ApiResult type) {
                    RetryDialog.create(getActivity(), this::reload,
                                getString(R.string.f_dialog_retry_message),
                                getString(R.string.f_dialog_retry_button)).show();
                }
                @Override public void receivedResult(String result, ApiClient.ApiResult type) {
                    // Validate response and show errors
                    StandardResponse standardResponse = StandardResponse.fromJSONString(result);
                    // Results are handled as in loadFavourites.
                    switch (standardResponse.result) {
                        case "AUTHENTICATION_FAILED":
                            {
                                NavigationController controller = FingerprintGate.lockCallback;
                                if (controller != null) {
                                    controller.logout();
                                }
                            }
                            break;
                        case "FAILED":
                            Toast.makeText(getContext(), standardResponse.resultDescription,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case "ERROR":
                            Toast.makeText(getContext(), standardResponse.resultDescription,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            activeItems = null;
                            LocationsResponse response =
                                    LocationsResponse.fromJSONString(result);
                            // The result is not cached; only search results are kept in
                            // recentResponse.
                            showLocations(response, true, false);
                            break;
                    }
                }
            }
        );
    }
    /**
     * Sends a text search. An empty query returns before any view change or request.
     */
    private void searchLocations(String query) {
        // Send search location request containing the query
        if (query.equals("")) {
            return;
        }
        headerText.setVisibility(View.GONE);
        setHeaderText(getString(R.string.f_info_search_loading));
        LocationsRequest locationsRequest = new LocationsRequest();
        locationsRequest.searchText = query;
        locationsRequest.requestType = "SEARCH";
        locationsRequest.cultureCode = Prefs.getLanguage(getActivity()).getCode();
        // A static nested callback holds the fragment reference explicitly, and its retry reads
        // the field again.
        new ApiClient().getLocations(getContext(), locationsRequest.toString(),
                ApiClient.findContentView(getActivity()), new SearchCallback(this));
    }
    /**
     * Does nothing while the header view is absent, so it is safe to call before or after the view
     * exists.
     */
    private void setHeaderText(String text) {
        if (headerText == null) {
            return;
        }
        headerText.setText(text);
    }
    /**
     * Click listeners go on the mode containers, whose IDs differ from the icon views setMode
     * toggles. setMode then restores the indicator; with a null mode it only hides the old one.
     */
    private void bindModeButtons(View view, MapControl.LocationFilter selectedMode) {
        ImageView activeModeButton = view.findViewById(R.id.location_mode_active);
        if (activeModeButton != null) {
            activeModeButton.setOnClickListener(this);
        }
        refreshIcon = view.findViewById(R.id.location_mode_refresh);
        if (refreshIcon != null) {
            refreshIcon.setOnClickListener(this);
        }
        ImageView favouritesModeButton = view.findViewById(R.id.location_mode_favourites);
        if (favouritesModeButton != null) {
            favouritesModeButton.setOnClickListener(this);
        }
        ImageView recentModeButton = view.findViewById(R.id.location_mode_recent);
        if (recentModeButton != null) {
            recentModeButton.setOnClickListener(this);
        }
        setMode(selectedMode);
    }
    /**
     * Requests the locations inside the map's visible region. The result goes to the map only, so
     * the list and listMode are untouched.
     */
    public void loadLocationsInRegion(double latitude, double longitude,
                                      float zoom, VisibleRegion bounds) {
        if (listener == null) {
            return;
        }
        LocationsRequest locationsRequest = new LocationsRequest();
        locationsRequest.requestType = "INREGION";
        // Without an attached context the language lookup throws, and the request is silently
        // skipped.
        try {
            locationsRequest.cultureCode = Prefs.getLanguage(getContext()).getCode();
        }
        catch (Exception e) {
            return;
        }
        locationsRequest.latitude = latitude;
        locationsRequest.longitude = longitude;
        // The zoom is truncated, for example 14.7 becomes 14.
        locationsRequest.zoomLevel = (int)zoom;
        if (bounds != null) {
            // Top and left come from the far-left corner, bottom from the near-left and right from
            // the far-right, which describes the region as an axis-aligned box.
            locationsRequest.visibleRegionTop = bounds.farLeft.latitude;
            locationsRequest.visibleRegionBottom = bounds.nearLeft.latitude;
            locationsRequest.visibleRegionLeft = bounds.farLeft.longitude;
            locationsRequest.visibleRegionRight = bounds.farRight.longitude;
        }
        locationsRequest.checkForStays = true;
        new ApiClient().getLocations(getActivity(), locationsRequest.toString(),
            ApiClient.findContentView(getActivity()), new ApiClient.ApiCallback() {
                // Both helpers reissue the request with the captured coordinates, zoom and bounds.
                private void retry(double latitude, double longitude,
                                   float zoom, VisibleRegion bounds) {
                    loadLocationsInRegion(latitude, longitude, zoom, bounds);
                }
                private void retryFallback(double latitude, double longitude,
                                   float zoom, VisibleRegion bounds) {
                    loadLocationsInRegion(latitude, longitude, zoom, bounds);
                }
                @Override public void errorHappened(String result, final ApiClient.ApiResult type) {
                    RetryDialog.create(getActivity(),
                                () -> retry(latitude, longitude, zoom, bounds),
                                getString(R.string.f_dialog_retry_message),
                                getString(R.string.f_dialog_retry_button)).show();
                }
                @Override public void receivedResult(final String result, ApiClient.ApiResult type) {
                    // Validate response and show errors
                    StandardResponse standardResponse = StandardResponse.fromJSONString(result);
                    switch (standardResponse.result) {
                        case "AUTHENTICATION_FAILED":
                            {
                                NavigationController controller = FingerprintGate.lockCallback;
                                if (controller != null) {
                                    controller.logout();
                                }
                            }
                            break;
                        // Unlike favourites, a FAILED or ERROR result here offers a retry dialog
                        // instead of a toast.
                        case "FAILED":
                            RetryDialog.create(getActivity(),
                                    () -> retryFallback(latitude, longitude, zoom, bounds),
                                    getString(R.string.f_dialog_retry_message),
                                    getString(R.string.f_dialog_retry_button)).show();
                            break;
                        case "ERROR":
                            RetryDialog.create(getActivity(),
                                    () -> retryFallback(latitude, longitude, zoom, bounds),
                                    getString(R.string.f_dialog_retry_message),
                                    getString(R.string.f_dialog_retry_button)).show();
                            break;
                        default:
                            // Stays are cleared, and the response goes straight to the map with
                            // only the fourth flag set.
                            activeItems = null;
                            LocationsResponse response =
                                    LocationsResponse.fromJSONString(result);
                            if (listener != null) {
                                listener.displayedLocationList(response, false, false, true, false);
                            }
                            break;
                    }
                }
            }
        );
    }
    /**
     * Loads the account's stays, posts a notification for each, then shows them via
     * showActiveItems. Logged out, the header is shown and the map is cleared only when updateMap
     * is true.
     */
    public void loadActiveItems(boolean updateMap, int startMode) {
        accountRequiredLayout.setVisibility(View.GONE);
        setHeaderText(getString(R.string.f_info_active_items_loading));
        if (!SessionState.isLoggedIn()) {
            headerText.setVisibility(View.VISIBLE);
            if (updateMap) {
                listener.displayedLocationList(null, updateMap, false, false, false);
            }
            return;
        }
        headerText.setVisibility(View.GONE);
        new ApiClient().getAccountActiveStays(getActivity(), ApiClient.findContentView(getActivity()),
                new ApiClient.ApiCallback() {
            @Override public void errorHappened(String result, final ApiClient.ApiResult type) {
            }
            @Override public void receivedResult(String result, ApiClient.ApiResult type) {
                StandardResponse standardResponse = StandardResponse.fromJSONString(result);
                switch (standardResponse.result) {
                    case "AUTHENTICATION_FAILED":
                        {
                            NavigationController controller = FingerprintGate.lockCallback;
                            if (controller != null) {
                                controller.logout();
                            }
                        }
                        break;
                    case "FAILED":
                        Toast.makeText(getContext(), standardResponse.resultDescription,
                                Toast.LENGTH_SHORT).show();
                        break;
                    case "ERROR":
                        Toast.makeText(getContext(), standardResponse.resultDescription,
                                Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        // If parsing throws, activeItems keeps its previous value, and that value
                        // is what showActiveItems shows below.
                        try {
                            activeItems = ActiveItems.fromJSONString(result);
                            // Push notification of active stays
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                // check it's enabled
                                int permission = ContextCompat.checkSelfPermission(
                                        getContext(), Manifest.permission.POST_NOTIFICATIONS);
                                if (permission == PackageManager.PERMISSION_GRANTED) {
                                    // One notification per stay; a denied permission only skips
                                    // this, and the list is still shown.
                                    for (ActiveItem item : activeItems.stayItems) {
                                        StayNotifier.showStayNotification(getContext(),
                                            StayNotifier.NotificationType.NotificationCashlessParking, item);
                                    }
                                }
                                else {
                                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                                }
                            }
                            else {
                                for (ActiveItem item : activeItems.stayItems) {
                                    StayNotifier.showStayNotification(getContext(),
                                            StayNotifier.NotificationType.NotificationCashlessParking, item);
                                }
                            }
                        }
                        catch (Exception ex) {
                            // Errors while reading the items or notifying are ignored
                        }
                        // Runs after the try block, so the list appears even when notifying fails.
                        showActiveItems(activeItems, updateMap, startMode);
                        break;
                }
            }
        });
    }
    /**
     * The location must be non-null because it is dereferenced below; both callers check for this
     * first.
     */
    public void loadNearLocations(android.location.Location location, boolean updateMap) {
        // This is a request to retrieve locations near to the user location or selection
        if (listener == null) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        if (headerText != null) {
            headerText.setVisibility(View.GONE);
            // getString needs an attached fragment, and a failure here only skips the loading
            // text.
            try {
                setHeaderText(getString(R.string.f_info_near_items_loading));
            }
            catch (Exception ex) {
            }
        }
        LocationsRequest locationsRequest = new LocationsRequest();
        locationsRequest.requestType = "NEAR";
        locationsRequest.cultureCode = Prefs.getLanguage(getActivity()).getCode();
        locationsRequest.latitude = location.getLatitude();
        locationsRequest.longitude = location.getLongitude();
        // Like the region request, this asks the server to include stay information.
        locationsRequest.checkForStays = true;
        new ApiClient().getLocations(getActivity(), locationsRequest.toString(),
            ApiClient.findContentView(getActivity()), new ApiClient.ApiCallback() {
                private void retry(android.location.Location location, boolean updateMap) {
                    loadNearLocations(location, updateMap);
                }
                private void retryFallback(android.location.Location location, boolean updateMap) {
                    loadNearLocations(location, updateMap);
                }
                // Both retry paths rerun the request with the same location and updateMap.
                @Override public void errorHappened(String result, final ApiClient.ApiResult type) {
                    RetryDialog.create(getActivity(),
                                () -> retry(location, updateMap),
                                getString(R.string.f_dialog_retry_message),
                                getString(R.string.f_dialog_retry_button)).show();
                }
                @Override public void receivedResult(final String result, ApiClient.ApiResult type) {
                    // Validate response and show errors
                    StandardResponse standardResponse = StandardResponse.fromJSONString(result);
                    switch (standardResponse.result) {
                        case "AUTHENTICATION_FAILED":
                            {
                                NavigationController controller = FingerprintGate.lockCallback;
                                if (controller != null) {
                                    controller.logout();
                                }
                            }
                            break;
                        case "FAILED":
                            RetryDialog.create(getActivity(),
                                    () -> retryFallback(location, updateMap),
                                    getString(R.string.f_dialog_retry_message),
                                    getString(R.string.f_dialog_retry_button)).show();
                            break;
                        case "ERROR":
                            RetryDialog.create(getActivity(),
                                    () -> retryFallback(location, updateMap),
                                    getString(R.string.f_dialog_retry_message),
                                    getString(R.string.f_dialog_retry_button)).show();
                            break;
                        default:
                            activeItems = null;
                            LocationsResponse response =
                                    LocationsResponse.fromJSONString(result);
                            // Sorting by distance from the request location happens on the full
                            // array, before getShowOnMapLocations replaces it.
                            Location.sortByDistance(location, response.locations);
                            response.locations = response.getShowOnMapLocations();
                            showLocations(response, updateMap, false);
                            break;
                    }
                }
            }
        );
    }
    /**
     * Scrolls the list to a given location. It works only while a LocationListAdapter is
     * installed; with the stay adapter the cast throws and the method returns.
     */
    public void scrollToLocation(Location location) {
        RecyclerView recyclerView = getRecyclerView();
        if (recyclerView != null) {
            LocationListAdapter adapter;
            try {
                adapter = (LocationListAdapter)recyclerView.getAdapter();
            }
            catch (Exception ex) {
                ex.getMessage();
                return;
            }
            if (adapter != null) {
                // The match uses Location equality, and its index serves as the adapter position
                // because the adapter was built from this same array.
                int index = Arrays.asList(locations).indexOf(location);
                if (index >= 0) {
                    refreshAdapterItem(locations[index]);
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        layoutManager.scrollToPosition(index);
                    }
                }
            }
        }
    }
    /**
     * The old adapter is detached first, so the previous mode's rows vanish before the new load
     * starts.
     */
    @Override public void onClick(View view) {
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        switch (view.getId()) {
            // The refresh button reloads near mode and also updates the map.
            case R.id.location_mode_refresh: centreOnLastLocation(true); break;
            case R.id.location_mode_active:
                setMode(MapControl.LocationFilter.active);
                loadActiveItems(true, 0);
                break;
            case R.id.location_mode_favourites:
                setMode(MapControl.LocationFilter.favourites);
                loadFavourites();
                break;
            case R.id.location_mode_recent:
                setMode(MapControl.LocationFilter.recent);
                // A cached search result is shown again without a request; otherwise the recent
                // list is fetched.
                if (recentResponse == null) {
                    loadRecent();
                }
                else {
                    setMode(MapControl.LocationFilter.recent);
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (footerIcon != null) {
                        footerIcon.setVisibility(View.GONE);
                    }
                    showLocations(recentResponse, true, false);
                }
                break;
            // Clearing drops the cached search, empties the field, reloads the recent list and
            // hides the keyboard.
            case R.id.clear_location_button:
                setMode(MapControl.LocationFilter.recent);
                recentResponse = null;
                if (searchEditText != null) {
                    searchEditText.setText("");
                }
                loadRecent();
                ActivityHelper.hideKeyboard(getActivity());
                break;
            default: break;
        }
    }
    /**
     * Chooses the opening mode: active when the account has at least one stay, near otherwise. A
     * network error or being logged out also lead to near.
     */
    public void checkActiveStays() {
        if (SessionState.isLoggedIn()) {
            android.content.Context context = getActivity() == null ? this.context : getActivity();
            new ApiClient().getAccountActiveStays(context, ApiClient.findContentView(getActivity()), new ApiClient.ApiCallback() {
                @Override public void errorHappened(String result, final ApiClient.ApiResult type) {
                    showNearMode();
                }
                @Override public void receivedResult(String result, ApiClient.ApiResult type) {
                    // Only a reply for the active-stays request is acted on.
                    if (type == ApiClient.ApiResult.getAccountActiveItems) {
                        StandardResponse standardResponse = StandardResponse.fromJSONString(result);
                        switch (standardResponse.result) {
                            case "AUTHENTICATION_FAILED":
                                {
                                    NavigationController controller = FingerprintGate.lockCallback;
                                    if (controller != null) {
                                        controller.logout();
                                    }
                                }
                                break;
                            // FAILED and ERROR only show a toast, and no mode is opened.
                            case "FAILED":
                                Toast.makeText(getActivity(), standardResponse.resultDescription,
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case "ERROR":
                                Toast.makeText(getActivity(), standardResponse.resultDescription,
                                        Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                ActiveItems items = ActiveItems.fromJSONString(result);
                                if (items.stayItems != null && items.stayItems.length > 0) {
                                    showActiveMode();
                                }
                                else {
                                    showNearMode();
                                }
                                break;
                        }
                    }
                }
            });
        }
        else {
            showNearMode();
        }
    }
    /**
     * Switches the list mode and updates every mode-dependent view. A null mode only hides the
     * current indicator. A non-null mode calls the listener without a null check.
     */
    public void setMode(MapControl.LocationFilter mode) {
        if (selectedModeButton != null) {
            selectedModeButton.setVisibility(View.INVISIBLE);
        }
        if (mode == null) {
            return;
        }
        // The listener is notified before listMode changes.
        this.listener.updatedSelected();
        this.listMode = mode;
        this.recentMode = mode == MapControl.LocationFilter.recent;
        // Swipe refresh is disabled in recent mode
        if (this.swipeRefresh != null) {
            this.swipeRefresh.setEnabled(!this.recentMode);
        }
        if (this.searchEditText != null) {
            this.searchEditText.setVisibility(this.recentMode ?
                View.VISIBLE :
                View.GONE);
        }
        if (this.clearSearchButton != null) {
            this.clearSearchButton.setVisibility(this.recentMode ?
                    View.VISIBLE :
                    View.GONE);
        }
        // Title and footer icon are only shown in recent mode
        if (titleView != null) {
            titleView.setVisibility(this.recentMode ?
                    View.VISIBLE :
                    View.GONE);
        }
        if (footerIcon != null) {
            footerIcon.setVisibility(this.recentMode ?
                    View.VISIBLE :
                    View.GONE);
        }
        // Maps each filter to its indicator icon; near uses nearButton, which has no click binding
        // in bindModeButtons.
        switch (mode) {
            case active: selectedModeButton = activeButton; break;
            case favourites: selectedModeButton = favouritesButton; break;
            case recent:
                selectedModeButton = recentButton;
                // Makes the search field visible a second time for recent mode, matching the
                // recentMode branch above.
                if (this.searchEditText != null) {
                    this.searchEditText.setVisibility(View.VISIBLE);
                }
                break;
            case near: selectedModeButton = nearButton; break;
        }
        if (selectedModeButton != null) {
            selectedModeButton.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Returns the swipe-refresh container, the view that holds the list.
     */
    @Override public View getFadeView() {
        return swipeRefresh;
    }
    /**
     * Inflates the list layout, restores any locations and stays passed as arguments, caches the
     * views, and wires the search field and swipe refresh.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.list_content, container, false);
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("LocationsArray")) {
                Parcelable[] results =
                        args.getParcelableArray("LocationsArray");
                locations = (Location[])results;
            }
            if (args.containsKey("ActiveItems")) {
                activeItems = args.getParcelable("ActiveItems");
            }
        }
        activeButton = view.findViewById(R.id.location_mode_active_icon);
        nearButton = view.findViewById(R.id.location_mode_nearby);
        favouritesButton = view.findViewById(R.id.location_mode_favourites_icon);
        recentButton = view.findViewById(R.id.location_mode_recent_icon);
        footerIcon = view.findViewById(R.id.footer_icon);
        clearSearchButton = view.findViewById(R.id.clear_location_button);
        if (clearSearchButton != null) {
            clearSearchButton.setOnClickListener(this);
        }
        titleView = view.findViewById(R.id.location_page_title);
        headerText = view.findViewById(R.id.location_page_header_label);
        if (headerText != null) {
            // The initial loading text is set before any mode has loaded.
            setHeaderText(getString(R.string.f_info_locations_loading));
        }
        accountRequiredLayout = view.findViewById(R.id.account_required_layout);
        searchEditText = view.findViewById(R.id.location_search_field);
        if (searchEditText != null) {
            searchEditText.setOnFocusChangeListener(this::onSearchFocusChanged);
            searchEditText.setImeActionLabel(getString(R.string.f_search_button), EditorInfo.IME_ACTION_SEARCH);
            searchEditText.setOnEditorActionListener(this::onSearchEditorAction);
        }
        swipeRefresh = view.findViewById(R.id.location_swipe_refresh);
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(this::onRefreshRequested);
        }
        recyclerView = view.findViewById(R.id.location_recycler_view);
        // listMode survives view recreation in the field, so this restores its indicator and
        // mode-dependent visibility.
        bindModeButtons(view, listMode);
        return view;
    }
    /**
     * Handles the location request made by hasLocationPermission (code 456). An empty result array
     * means the request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If request is cancelled, the result arrays are empty.
        if (requestCode == 456 && grantResults.length > 0) {
            // Only the first result is checked, which is fine location by array order, so a grant
            // of coarse location alone does not trigger a load here.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // After a grant, the last known location feeds onLocationReceived, which centres
                // the map and loads near locations.
                listener.getLastKnownLocation(getActivity(), new OnSuccessListener() {
                    @Override public void onSuccess(Object result) {
                        onLocationReceived((android.location.Location)result);
                    }
                });
            }
        }
    }
    // The list lets go of its adapter, which stops the active stays' minute refresh
    @Override public void onDestroyView() {
        super.onDestroyView();
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
    }
    /**
     * The login and full-account checks come first, so favourites reload on each resume only for
     * accounts that can see them.
     */
    @Override public void onResume() {
        super.onResume();
        // Refresh the favourites while in favourites mode
        if (SessionState.isLoggedIn() && SessionState.hasFullAccount(getContext())) {
            if (this.listMode == MapControl.LocationFilter.favourites) {
                this.loadFavourites();
            }
        }
    }
    /**
     * Registered as a field initializer because the activity result API needs registration before
     * the fragment is created. A denial does nothing.
     */
    ActivityResultLauncher<String> notificationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                (Boolean result) -> {
                    if (result) {
                        // Permission granted
                        this.loadActiveItems(true, 0);
                    }
                }
            );
    /**
     * Redraws the rows of the installed adapter without fetching anything.
     */
    public void refreshList() {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return;
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }
    /**
     * Shows the locations found by a text search as the recent list.
     */
    private static class SearchCallback implements ApiClient.ApiCallback {
        /**
         * The fragment whose views and fields the callback updates.
         */
        private final SlideUpContentLocations fragment;
        SearchCallback(SlideUpContentLocations fragment) {
            this.fragment = fragment;
        }
        @Override public void errorHappened(String result, final ApiClient.ApiResult type) {
            // Retry reads the field's current text, so an edited query is the one retried, and an
            // emptied field sends nothing.
            RetryDialog.create(fragment.getActivity(),
                        () -> fragment.searchLocations(fragment.searchEditText.getText().toString()),
                        fragment.getString(R.string.f_dialog_retry_message),
                        fragment.getString(R.string.f_dialog_retry_button)).show();
        }
        @Override public void receivedResult(String result, ApiClient.ApiResult type) {
            // Validate response and show errors
            StandardResponse standardResponse = StandardResponse.fromJSONString(result);
            switch (standardResponse.result) {
                case "AUTHENTICATION_FAILED":
                    {
                        NavigationController controller = FingerprintGate.lockCallback;
                        if (controller != null) {
                            controller.logout();
                        }
                    }
                    break;
                // FAILED falls through to ERROR, so both show the server's description.
                case "FAILED":
                case "ERROR":
                    Toast.makeText(fragment.getContext(), standardResponse.resultDescription,
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    fragment.activeItems = null;
                    // The result is cached so that clicking the recent button later shows it again
                    // without a new request.
                    fragment.recentResponse = LocationsResponse.fromJSONString(result);
                    if (fragment.titleView != null) {
                        fragment.titleView.setVisibility(View.GONE);
                    }
                    if (fragment.footerIcon != null) {
                        fragment.footerIcon.setVisibility(View.GONE);
                    }
                    fragment.showLocations(fragment.recentResponse, true, false);
                    break;
            }
        }
    }
}
