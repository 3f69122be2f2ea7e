/*
 * Robolectric tests that drive HomeActivity against a local StubServer, started before each test
 * and stopped after it, and check how locations are found and shown. Each test clicks rows, mode
 * buttons, the search field or map markers, then polls with AppRun.waitUntil until the
 * asynchronous loads land. Only then does it assert on view texts, started intents, dialogs,
 * toasts and the stored favourites. The helpers find a list row by one of its texts, join the
 * first text of each row into a comma-separated code string, and collect the texts of the details
 * sheet. Tests that need an account call AppRun.loggedIn before the activity starts, and some
 * grant permissions or place the device first, because start-up reads that state.
 */
package com.obratra.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.core.LocationHelper;
import app.core.Prefs;
import app.core.SessionState;
import app.dialogs.RetryDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obratra.android.R;
import com.obratra.android.activity.HomeActivity;
import com.obratra.android.activity.PayStayCreateActivity;
import com.obratra.android.objects.Location;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import server.StubServer;
import testing.AppRun;

/** Finding a location from the start (slide-up list modes, slide-up search, map region) and its details sheet. */
@RunWith(RobolectricTestRunner.class)
public class LocationDisplayFragmentTest {
    /**
     * Preference key holding the favourite location ids as one comma-separated string; tests write
     * it before start-up and read it after toggles, e.g. "1004,1002" makes the favourites mode
     * list 4104 then 4102.
     */
    private static final String FAVOURITES = "PREFERENCE_FAVOURITE_LOCATIONS";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server instance, so changes one test makes to server state are
        // not seen by the next.
        server = AppRun.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns only once the list view exists and has at least one row; the null check comes first
     * so the lambda short-circuits while the fragment has not yet inflated its list.
     */
    private static HomeActivity startWithList() {
        HomeActivity home = AppRun.startHome();
        AppRun.waitUntil(() -> AppRun.locationList(home) != null && !AppRun.rows(AppRun.locationList(home)).isEmpty());
        return home;
    }

    /** A row of the list as its adapter binds it (the click listeners are set there). */
    private static View row(RecyclerView list, String name) {
        // Linear scan for the first row whose texts include the name exactly; with no match,
        // rows.get runs past the end and throws, which fails the test.
        List<List<String>> rows = AppRun.rows(list);
        int index = 0;
        while (!rows.get(index).contains(name)) index++;
        // The bound row view is returned rather than the texts, so callers can click it or look up
        // child views in it.
        return AppRun.row(list, index);
    }

    /** Runs the app's work until the list shows the given rows (first texts: location codes). */
    private static void waitForCodes(RecyclerView list, String codes) {
        // Compares the whole joined string, so order and count must match exactly; "" waits for an
        // empty list, because codes returns "" when there are no rows.
        AppRun.waitUntil(() -> codes.equals(codes(list)));
    }

    private static String codes(RecyclerView list) {
        StringBuilder out = new StringBuilder();
        // A comma goes before each code once the builder has content, e.g. rows starting "4101"
        // and "4103" give "4101,4103".
        for (List<String> row : AppRun.rows(list)) out.append(out.length() == 0 ? "" : ",").append(row.get(0));
        return out.toString();
    }

    private static List<String> details(HomeActivity home) {
        // The details sheet's texts are read from its scroll view, so the assertions below see
        // every bound text in it.
        return AppRun.texts(home.findViewById(R.id.scrollView));
    }

    @Test
    public void nearRowOpensDetailsWithTheStandInsTariffRowsChargersAndCommentsThenStartsAStay() {
        HomeActivity home = startWithList();
        row(AppRun.locationList(home), "Riverside EV Hub").performClick();
        // "Bay 2" comes from the last charger row, so its presence is used as the sign that the
        // sheet has been filled in.
        AppRun.waitUntil(() -> details(home).contains("Bay 2"));

        List<String> texts = details(home);
        // containsAll ignores order and extra texts; the message prints the actual texts when it
        // fails.
        assertTrue(texts.toString(), texts.containsAll(List.of("4103", "Riverside EV Hub", "Riverside, ZZ1 3CC", "24 spaces",
                "Every day, all day", "Per hour (up to 4 hours)", "£1.00",
                "Bay 1", "22kW", "£0.45/kWh", "AVAILABLE", "Bay 2", "50kW", "£0.55/kWh", "OCCUPIED",
                "Charging bays are for vehicles that are charging only.")));
        // Logged out: no favourite toggle.
        assertEquals(View.GONE, home.findViewById(R.id.locationFavourite).getVisibility());

        // Directions go to the maps app when one is installed.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "Navigation");
        // Registers an activity that handles the navigation scheme, so resolving the directions
        // intent finds a maps app to send it to.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("google.navigation");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(maps, filter);
        home.findViewById(R.id.leaveDirections).performClick();
        // The intent carries the location's latitude and longitude as the navigation query.
        assertEquals("google.navigation:q=52.669,1.035", shadowOf(home).getNextStartedActivity().getDataString());

        // Starting a stay opens PayStayCreateActivity with the chosen location passed as a
        // Parcelable extra.
        home.findViewById(R.id.createStay).performClick();
        Intent pay = shadowOf(home).getNextStartedActivity();
        assertEquals(PayStayCreateActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("4103", ((Location) pay.getParcelableExtra("LOCATION")).locationCode);

        home.findViewById(R.id.leaveInformation).performClick();
        // Leaving the sheet hides its container as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.location_information_slide_up_container).getVisibility());
    }

    /**
     * Returns the first pager child whose danger comment is visible, or null, which the wait below
     * treats as not ready yet.
     */
    private static TextView dangerComment(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView view = pager.getChildAt(i).findViewById(R.id.textView_locationDangerComment);
            if (view.getVisibility() == View.VISIBLE) return view;
        }
        return null;
    }

    @Test
    public void commentsCarouselShowsEachLevelInItsOwnViewWithTabsAndOpensATappedComment() {
        HomeActivity home = startWithList();
        row(AppRun.locationList(home), "Market Street Car Park").performClick();
        // The pager appears only after the details load, so the test waits for it before counting
        // pages.
        AppRun.waitUntil(() -> home.findViewById(R.id.adPager) != null);
        ViewPager pager = home.findViewById(R.id.adPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.tabs).getVisibility());

        // Passing false jumps to the third page without a smooth scroll, so the switch does not
        // depend on animation time.
        pager.setCurrentItem(2, false);
        AppRun.waitUntil(() -> dangerComment(pager) != null);
        TextView danger = dangerComment(pager);
        // The comment text keeps its "\r\n" line break as sent.
        assertEquals("Level 2 is closed for resurfacing.\r\nPlease park on level 1.", danger.getText().toString());
        danger.performClick();
        // Tapping the comment opens a dialog whose texts include the full comment.
        assertTrue(AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(danger.getText().toString()));
    }

    @Test
    public void aListRowShowsTheCommentsOfItsLocation() {
        HomeActivity home = startWithList();
        // Each list row carries its own comments list, read here without opening the details
        // sheet.
        RecyclerView comments = row(AppRun.locationList(home), "Market Street Car Park").findViewById(R.id.recyclerLevComments);
        assertEquals(View.VISIBLE, comments.getVisibility());
        // The comment checked here sits at adapter position 1 of that inner list.
        assertEquals(List.of("Height barrier 2.1 m at the Market Street entrance."), AppRun.texts(AppRun.row(comments, 1)));
    }

    @Test
    public void slideUpSearchByTextListsTheMatchesAndNothingWhenNoneMatch() {
        HomeActivity home = startWithList();
        RecyclerView list = AppRun.locationList(home);
        home.findViewById(R.id.location_mode_recent).performClick();
        EditText search = home.findViewById(R.id.location_search_field);
        assertEquals(View.VISIBLE, search.getVisibility());

        search.setText("river");
        // Sends the keyboard's search action, which is what starts the lookup; setting the text
        // alone is not enough for this test.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForCodes(list, "4103");
        assertTrue(AppRun.rows(list).get(0).contains("Riverside EV Hub"));

        search.setText("nowhere");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A term with no matches must leave the list empty, not keep the earlier result.
        waitForCodes(list, "");
    }

    @Test
    public void movingTheMapLoadsThatRegionsPinsAndAPinOpensItsDetails() {
        HomeActivity home = startWithList();
        GoogleMap map = AppRun.map(home);
        // Coast Road lies outside the near list; moving the camera there reloads the pins (INREGION).
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.85, 1.20), 13));
        // Only a visible marker counts; the title prefix identifies the region's location.
        AppRun.waitUntil(() -> map.getMarkers().stream().anyMatch(m -> m.isVisible() && m.getTitle().startsWith("Coast Road")));

        // get() cannot fail here, because the wait above has already seen such a marker.
        Marker pin = map.getMarkers().stream().filter(m -> m.isVisible() && m.getTitle().startsWith("Coast Road")).findFirst().get();
        map.performMarkerClick(pin);
        // "£5.00" is a tariff value on that location's sheet and marks the details as loaded.
        AppRun.waitUntil(() -> details(home).contains("£5.00"));
        assertTrue(details(home).toString(), details(home).containsAll(List.of("4106", "Coast Road Car Park", "Seafront, ZZ9 6FF", "2 hours", "1 day")));
    }

    @Test
    public void afterTheEmptyRecentListCentresTheMapOnTheDeviceMovingTheMapStillLoadsThatRegionsPins() {
        // No fix at the start, so the recent list is the first to centre the map on the device; logged out it lists nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppRun.waitUntil(() -> AppRun.locationList(home) != null);
        // The device position is set only after the list exists, so the start has no fix and the
        // recent mode is the first to centre the map.
        AppRun.placeDevice(52.63, 1.30);
        home.findViewById(R.id.location_mode_recent).performClick();
        GoogleMap map = AppRun.map(home);
        // An exact latitude match shows the camera moved to the placed device position.
        AppRun.waitUntil(() -> map.getCameraPosition().target.latitude == 52.63);

        // The same region move as the earlier map test must still load pins after the recent-mode
        // centring.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.85, 1.20), 13));
        AppRun.waitUntil(() -> map.getMarkers().stream().anyMatch(m -> m.isVisible() && m.getTitle().startsWith("Coast Road")));
    }

    @Test
    public void detailsRecreatedWithTheScreenKeepTheirLocation() {
        AppRun.loggedIn(server);
        // Placing the device at the helper's default location gives the near list a position to
        // load from.
        AppRun.placeDevice(LocationHelper.DEFAULT_LOCATION.latitude, LocationHelper.DEFAULT_LOCATION.longitude);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        AppRun.waitUntil(() -> SessionState.loginResponse != null && AppRun.locationList(home) != null && !AppRun.rows(AppRun.locationList(home)).isEmpty());
        row(AppRun.locationList(home), "Riverside EV Hub").performClick();
        AppRun.waitUntil(() -> details(home).contains("Bay 2"));

        // Recreating the activity rebuilds the fragment from saved state; the sheet must reload
        // its location without the error toast.
        controller.recreate(); // as on a system configuration change
        assertFalse(ShadowToast.showedToast("The location details could not be loaded."));
    }

    @Test
    public void listModesShowRecentFavouritesActiveAndNearAgain() {
        AppRun.loggedIn(server);
        // Favourites are stored before start-up so the favourites mode reads them.
        Prefs.putStringPreference(RuntimeEnvironment.getApplication(), FAVOURITES, "1004,1002");
        HomeActivity home = startWithList();
        RecyclerView list = AppRun.locationList(home);

        home.findViewById(R.id.location_mode_recent).performClick();
        waitForCodes(list, "4101,4103");

        home.findViewById(R.id.location_mode_favourites).performClick();
        // The list follows the stored order, 1004 before 1002.
        waitForCodes(list, "4104,4102");

        // No active stays: the list is empty and its header shows.
        home.findViewById(R.id.location_mode_active).performClick();
        // With no rows, waitForCodes("") would pass at once, so the test waits for an adapter and
        // then checks its count and the header.
        AppRun.waitUntil(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.location_page_header_label).getVisibility());

        home.findViewById(R.id.location_mode_refresh).performClick();
        // The refresh mode shows the near list again, all five locations.
        waitForCodes(list, "4101,4102,4103,4104,4105");
    }

    @Test
    public void favouriteToggleInDetailsAndListRowsKeepsTheAppsFavourites() {
        AppRun.loggedIn(server);
        HomeActivity home = startWithList();
        RecyclerView list = AppRun.locationList(home);
        row(list, "Riverside EV Hub").performClick();
        AppRun.waitUntil(() -> details(home).contains("Bay 2"));

        home.findViewById(R.id.locationFavourite).performClick();
        assertEquals("Riverside EV Hub added to your favourites", ShadowToast.getTextOfLatestToast());
        // The first favourite is stored on its own, with no separator.
        assertEquals("1003", Prefs.getStringPreference(home, FAVOURITES, ""));
        home.findViewById(R.id.leaveInformation).performClick();

        row(list, "Station Road Car Park").findViewById(R.id.imgLevFavouriteIcon).performClick();
        // Adding 1002 to "1003" gives "1002,1003", so a new id is not simply appended at the end.
        assertEquals("1002,1003", Prefs.getStringPreference(home, FAVOURITES, ""));
        home.findViewById(R.id.location_mode_favourites).performClick();
        waitForCodes(list, "4102,4103");

        row(list, "Riverside EV Hub").findViewById(R.id.imgLevFavouriteIcon).performClick();
        assertEquals("1002", Prefs.getStringPreference(home, FAVOURITES, ""));
        row(list, "Station Road Car Park").performClick();
        // "£1.50" marks the details of this location as loaded.
        AppRun.waitUntil(() -> details(home).contains("£1.50"));
        home.findViewById(R.id.locationFavourite).performClick();
        // Removing the last favourite leaves an empty string, not a stray comma.
        assertEquals("", Prefs.getStringPreference(home, FAVOURITES, ""));
    }

    @Test
    public void serverNotAnsweringShowsRetryDialogsAndRetryLoadsTheList() throws Exception {
        // Port 0 makes the OS pick a free port; stopping the server leaves a URL on which nothing
        // listens.
        StubServer closed = StubServer.start(0);
        closed.stop();
        // The app reads its API base URL from this system property, so every request now fails to
        // connect.
        System.setProperty("obratra.api.url", closed.url());
        HomeActivity home = AppRun.startHome();
        AppRun.waitUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof RetryDialog && d.isShowing()));
        RecyclerView list = AppRun.locationList(home);
        // Either no adapter or an empty one is accepted while the server is unreachable.
        assertFalse(list.getAdapter() != null && list.getAdapter().getItemCount() > 0);

        // The URL is restored before Retry is pressed, so the retried requests reach the live
        // server.
        System.setProperty("obratra.api.url", server.url());
        // More than one retry dialog may be showing; each one that is open gets its Retry pressed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof RetryDialog && dialog.isShowing()) dialog.findViewById(R.id.retryButton).performClick();
        }
        waitForCodes(list, "4101,4102,4103,4104,4105");
    }
}
