/*
 * Robolectric tests that run the home screen against a local stub server and check how active
 * parking stays appear as cards in the location list. They also act on those cards: opening the
 * ticket with its barcode, cancelling, stopping an EV charge, and reading the ongoing
 * notification. Stays are created on the server through StayRun before the home activity starts,
 * so the token login at start finds them. Helpers wait for the list's adapter to become an
 * ActiveItemListAdapter with the expected count, find a card by index, accept a titled
 * confirmation dialog, and read a map marker's icon by reflection. Two tests build the adapter
 * directly from ActiveItem JSON with times relative to now and bind view holders without any
 * server.
 */
package app.adapters;

import static java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.BarcodeBitmaps;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.obratra.android.R;
import com.obratra.android.activity.HomeActivity;
import com.obratra.android.objects.ActiveItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import server.StubServer;
import testing.AppRun;
import testing.StayRun;

/** Active stays in the slide-up: cards, ticket, pins, cancel, stop charging, notifications (issue 12). */
@RunWith(RobolectricTestRunner.class)
public class ActiveItemListAdapterTest {
    /**
     * Started before each test and stopped after it.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
        // Granting POST_NOTIFICATIONS lets the app post its stay notifications, which the
        // notification tests read back from the NotificationManager shadow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        // Stopping the server after every test frees it before the next setUp starts another.
        server.stop();
    }

    /** Logged in by token, the start opens the active mode when the account has stays; waits for the cards. */
    private HomeActivity startAtCards(int count) {
        AppRun.loggedIn(server);
        HomeActivity home = AppRun.startHome();
        RecyclerView list = AppRun.locationList(home);
        // The wait ends only once the adapter has switched to ActiveItemListAdapter and holds
        // exactly count items, so a wrong number of stays keeps it waiting.
        AppRun.waitUntil(() -> list.getAdapter() instanceof ActiveItemListAdapter && list.getAdapter().getItemCount() == count);
        return home;
    }

    /** The card of the list's stay at this index, bound by the list's adapter (the slide-up shows only the first ones). */
    private static View card(HomeActivity home, int index) {
        return AppRun.row(AppRun.locationList(home), index);
    }

    private static void confirm(int title) {
        // Takes the most recently shown AlertDialog, so this must be called right after the click
        // that opens the confirmation.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Comparing the title with the string resource makes the test fail if some other dialog
        // popped up, before its positive button is pressed.
        assertEquals(RuntimeEnvironment.getApplication().getString(title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The resource a (stand-in) marker's icon was drawn from. */
    private static String icon(Marker marker) {
        try {
            // Marker keeps its icon in a private field named icon, and that descriptor holds a
            // private field named bitmap; both are read by reflection because neither is exposed.
            Field icon = Marker.class.getDeclaredField("icon");
            icon.setAccessible(true);
            Object descriptor = icon.get(marker);
            Field bitmap = descriptor.getClass().getDeclaredField("bitmap");
            bitmap.setAccessible(true);
            // Robolectric's shadow bitmap records in its description what the bitmap was made
            // from, so callers match on the resource name inside it.
            return shadowOf((Bitmap) bitmap.get(descriptor)).getDescription();
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test as an assertion error instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    @Test
    public void theCardShowsTheStayItsTicketTheBarcodeAndItsPinIsMarked() throws Exception {
        // The stay exists on the server before the activity starts, so the start lands on its
        // card.
        JsonObject stay = StayRun.createStay(server, 1001, 11, 101, 0);
        HomeActivity home = startAtCards(1);

        // The first text of the card is expected to be the vehicle registration.
        List<String> texts = AppRun.texts(card(home, 0));
        assertEquals("AB12CDE", texts.get(0));
        // Start and end come from StayRun.shown on the stay's DateTimeBeginStay, the end 60
        // minutes later, so the card is expected to describe a one-hour stay.
        assertTrue(texts.toString(), texts.containsAll(List.of("4101", " - Market Street Car Park", "Town Centre, ZZ1 1AA",
                "Start: " + StayRun.shown(stay, "DateTimeBeginStay", 0), "End: " + StayRun.shown(stay, "DateTimeBeginStay", 60),
                "Price: £1.20", "Show ticket", "Extend", "Cancel stay")));
        // Either remaining text is accepted because time passes between creating the stay and
        // binding the card.
        assertTrue(texts.toString(), texts.contains("1 hour") || texts.contains("59 minutes"));

        card(home, 0).findViewById(R.id.ticket_button).performClick();
        // The ticket is the latest dialog shown after clicking Show ticket.
        Dialog ticket = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.texts(ticket.getWindow().getDecorView()).containsAll(List.of("Market Street Car Park", "AB12CDE", "£1.20")));
        // The barcode image is read back as a bitmap and checked only by its width of 500 pixels.
        Bitmap barcode = ((BitmapDrawable) ((ImageView) ticket.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        assertEquals(500, barcode.getWidth());
        ticket.findViewById(R.id.close).performClick();
        assertFalse(ticket.isShowing());

        // A search reports the locations with active stays; the next map reload marks their pins.
        home.findViewById(R.id.location_mode_recent).performClick();
        // Switching to recent mode and searching for "Market" makes the list load locations, which
        // replaces the active adapter with a LocationListAdapter.
        EditText search = home.findViewById(R.id.location_search_field);
        search.setText("Market");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRun.waitUntil(() -> AppRun.locationList(home).getAdapter() instanceof LocationListAdapter);
        // A refresh reloads the map, which then marks the pins of the locations the search
        // reported as having active stays.
        home.findViewById(R.id.location_mode_refresh).performClick();
        GoogleMap map = AppRun.map(home);
        map.moveCamera(CameraUpdateFactory.zoomTo(14));
        // Waits until at least one marker carries the mappinmarkerlist icon.
        AppRun.waitUntil(() -> map.getMarkers().stream().anyMatch(m -> icon(m).contains("/mappinmarkerlist ")));
        // For every marker, the icon contains "/mappinmarkerlist " exactly when the title contains
        // 4101, so only the location with the stay is marked; the title serves as the failure
        // message.
        for (Marker m : map.getMarkers()) assertEquals(m.getTitle(), m.getTitle().contains("4101"), icon(m).contains("/mappinmarkerlist "));
    }

    @Test
    public void anEanTicketCodeOfTwelveDigitsGetsItsBarcode() {
        // The writer completes the 12 digits with the check digit; the 13 digits are drawn under the bars.
        Bitmap ean = BarcodeBitmaps.encode(RuntimeEnvironment.getApplication(), "400638133393", BarcodeFormat.EAN_13, 500, 500);
        // Only the width is checked; the call must not fail on the 12-digit input.
        assertEquals(500, ean.getWidth());
    }

    @Test
    public void cancellingAStayAfterConfirmingEndsItAndTakesAwayItsCardAndNotification() throws Exception {
        // The StayID is kept because the app posts the stay's notification under that id.
        int stayId = StayRun.createStay(server, 1001, 11, 101, 0).get("StayID").getAsInt();
        HomeActivity home = startAtCards(1);
        NotificationManager notifications = home.getSystemService(NotificationManager.class);
        // The notification must exist before the cancel, so its absence afterwards proves the
        // cancel removed it.
        assertTrue(shadowOf(notifications).getNotification(stayId) != null);

        card(home, 0).findViewById(R.id.cancel_button).performClick();
        confirm(R.string.cancel_stay_dialog_title);
        // The success toast marks the end of the cancel request.
        AppRun.waitUntil(() -> home.getString(R.string.finish_stay_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, AppRun.locationList(home).getAdapter().getItemCount());
        // The server's own state confirms the account has no active stays left, not just the list.
        assertEquals(0, server.state().activeStayCount(server.state().account(AppRun.LOGIN)));
        assertEquals(null, shadowOf(notifications).getNotification(stayId));
    }

    @Test
    public void stoppingTheChargeEndsTheEvSessionAndTheCardLosesItsStopButton() throws Exception {
        // This stay is created with 301 as its last argument, and its card is expected to show
        // both EV views.
        StayRun.createStay(server, 1003, 31, 101, 301);
        HomeActivity home = startAtCards(1);
        assertEquals(View.VISIBLE, card(home, 0).findViewById(R.id.ev_label).getVisibility());
        assertEquals(View.VISIBLE, card(home, 0).findViewById(R.id.ev_button).getVisibility());

        card(home, 0).findViewById(R.id.ev_button).performClick();
        confirm(R.string.cancel_ev_title);
        // Waits until a showing dialog has the solid green positive button: the success dialog
        // that follows a completed stop.
        AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.button_solid_green_positive) != null);
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.texts(done.getWindow().getDecorView()).contains(home.getString(R.string.cancel_ev_success)));
        done.findViewById(R.id.button_solid_green_positive).performClick();
        // After the stop, the rebound card hides the stop button while the EV label (checked next)
        // stays visible.
        AppRun.waitUntil(() -> card(home, 0).findViewById(R.id.ev_button).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, card(home, 0).findViewById(R.id.ev_label).getVisibility());
    }

    @Test
    public void anActiveStayIsNotifiedOnTheParkingChannelUntilLogout() throws Exception {
        JsonObject stay = StayRun.createStay(server, 1001, 11, 101, 0);
        HomeActivity home = startAtCards(1);
        NotificationManager notifications = home.getSystemService(NotificationManager.class);
        // The notification is looked up by the stay's id.
        Notification notification = shadowOf(notifications).getNotification(stay.get("StayID").getAsInt());
        assertEquals("parking_stays", notification.getChannelId());
        // Both the channel id and its user-visible name are checked.
        assertEquals("Parking stays", notifications.getNotificationChannel("parking_stays").getName().toString());
        // The title is "Expires " plus the end time as shown on the card, with its " - " separator
        // replaced by a single space.
        assertEquals("Expires " + StayRun.shown(stay, "DateTimeBeginStay", 60).replace(" - ", " "), shadowOf(notification).getContentTitle());
        assertEquals("AB12CDE, Market Street Car Park", shadowOf(notification).getContentText());
        // FLAG_ONGOING_EVENT marks the notification as ongoing.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        NavigationView drawer = home.findViewById(R.id.nav_view);
        // Logging out through the drawer menu, then confirming, must clear every notification.
        drawer.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        confirm(R.string.logout_dialog_title);
        AppRun.waitUntil(() -> notifications.getActiveNotifications().length == 0);
    }

    @Test
    public void aStayPastItsCancelWindowHasNoCancelButtonAndACancelTheServerFindsTooLateIsRefused() throws Exception {
        // Moving the server clock back 10 minutes for the first stay and forward again for the
        // second makes the first begin ten minutes earlier.
        server.state().advanceClock(Duration.ofMinutes(-10));
        StayRun.createStay(server, 1001, 11, 101, 0);
        server.state().advanceClock(Duration.ofMinutes(10));
        StayRun.createStay(server, 1002, 21, 102, 0);
        HomeActivity home = startAtCards(2);

        // Sorted by end: the stay that began ten minutes ago comes first.
        assertTrue(AppRun.texts(card(home, 0)).contains("4101"));
        // The ten-minute-old stay shows no cancel button; the server message below puts the cancel
        // window at 5 minutes.
        assertEquals(View.GONE, card(home, 0).findViewById(R.id.cancel_button).getVisibility());
        card(home, 0).findViewById(R.id.ticket_button).performClick();
        // Its ticket shows the active state message.
        assertTrue(AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(home.getString(R.string.state_message_active)));
        ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();

        // The fresh stay still offers its cancel button.
        assertEquals(View.VISIBLE, card(home, 1).findViewById(R.id.cancel_button).getVisibility());
        // Advancing only the server clock by 6 minutes leaves the card's button in place while
        // putting the stay past the 5-minute window on the server, so the app sends the cancel and
        // the server refuses it.
        server.state().advanceClock(Duration.ofMinutes(6));
        card(home, 1).findViewById(R.id.cancel_button).performClick();
        confirm(R.string.cancel_stay_dialog_title);
        AppRun.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("This stay started more than 5 minutes ago and can no longer be cancelled.", ShadowToast.getTextOfLatestToast());
        // A refused cancel keeps both cards.
        assertEquals(2, AppRun.locationList(home).getAdapter().getItemCount());
    }

    @Test
    public void extendButtonFollowsTheExtendThresholdAndTheRemainingTextTheStayTimes() {
        HomeActivity home = AppRun.startHome();
        ArrayList<ActiveItem> items = new ArrayList<>();
        items.add(item(2 * 24 * 60, 3 * 24 * 60, true));   // starts in two days
        items.add(item(-60, -3, true));                    // ended 3 minutes ago: still within the 5 minutes to extend
        items.add(item(-60, -10, true));                   // ended 10 minutes ago
        items.add(item(-10, 50, false));                   // active, but the server allows no extension
        // The adapter is built directly over the four items, so no login or server is involved.
        ActiveItemListAdapter adapter = new ActiveItemListAdapter(home, items, null, 0);
        // A RecyclerView with a layout manager serves as the parent for inflating holders.
        RecyclerView parent = new RecyclerView(home);
        parent.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(home));
        String[] remaining = new String[4];
        int[] extend = new int[4];
        for (int i = 0; i < 4; i++) {
            // A new holder per item keeps each bind free of state from an earlier one; reuse is
            // covered by the next test.
            ActiveItemListAdapter.ActiveItemViewHolder holder = adapter.onCreateViewHolder(parent, 0);
            adapter.onBindViewHolder(holder, i);
            // Reads the text of the view that remainingText currently shows.
            remaining[i] = ((android.widget.TextView) holder.remainingText.getCurrentView()).getText().toString();
            extend[i] = holder.extendButton.getVisibility();
        }
        // The future stay reads "Not started yet", both past ones "Ended", and the one ending in
        // 50 minutes "50 minutes".
        assertEquals(List.of("Not started yet", "Ended", "Ended", "50 minutes"), List.of(remaining));
        // With ExtendThreshold 5, the future stay and the one ended 3 minutes ago can be extended;
        // the one ended 10 minutes ago cannot, and CanExtend false hides the button even while
        // active.
        assertEquals(View.VISIBLE, extend[0]);
        assertEquals(View.VISIBLE, extend[1]);
        assertEquals(View.GONE, extend[2]);
        assertEquals(View.GONE, extend[3]);
    }

    @Test
    public void aRecycledCardShowsTheExtendAndCalendarButtonsOfItsNewStay() {
        HomeActivity home = AppRun.startHome();
        // Item 0 ended 10 minutes ago, item 1 starts in two days.
        ArrayList<ActiveItem> items = new ArrayList<>(List.of(item(-60, -10, true), item(2 * 24 * 60, 3 * 24 * 60, true)));
        ActiveItemListAdapter adapter = new ActiveItemListAdapter(home, items, null, 0);
        RecyclerView parent = new RecyclerView(home);
        parent.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(home));
        // One holder bound to both items in turn acts as a recycled card.
        ActiveItemListAdapter.ActiveItemViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals(List.of(View.GONE, View.GONE), List.of(holder.extendButton.getVisibility(), holder.earlyButton.getVisibility()));
        adapter.onBindViewHolder(holder, 1);
        // Rebinding must switch both buttons back to visible, so binding has to set visibility in
        // both directions.
        assertEquals(List.of(View.VISIBLE, View.VISIBLE), List.of(holder.extendButton.getVisibility(), holder.earlyButton.getVisibility()));
    }

    @Test
    public void stoppingTheChargeWithTheServerOutOfReachSaysItWentWrong() throws Exception {
        StayRun.createStay(server, 1003, 31, 101, 301);
        HomeActivity home = startAtCards(1);
        // Pointing the API URL at port 1 on loopback after the cards have loaded makes the stop
        // request fail to connect.
        System.setProperty("obratra.api.url", "http://127.0.0.1:1/");
        card(home, 0).findViewById(R.id.ev_button).performClick();
        confirm(R.string.cancel_ev_title);
        AppRun.waitUntil(() -> home.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Builds an ActiveItem from JSON whose begin and end are minutes from now; item(-60, -3, true)
     * began an hour ago and ended three minutes ago.
     */
    private static ActiveItem item(int beginMinutes, int endMinutes, boolean canExtend) {
        // Dropping the nanoseconds keeps the ISO_LOCAL_DATE_TIME text at whole seconds.
        LocalDateTime now = LocalDateTime.now().withNano(0);
        // ExtendThreshold is fixed at 5 and the location is always the Market Street one with code
        // 4101.
        return ActiveItem.fromJSONString("{\"StayID\":1,\"Vehicles\":[\"AB12CDE\"],\"CanExtend\":" + canExtend + ",\"ExtendThreshold\":5,"
                + "\"DateTimeBeginStay\":\"" + now.plusMinutes(beginMinutes).format(ISO_LOCAL_DATE_TIME) + "\",\"DateTimeEndStay\":\""
                + now.plusMinutes(endMinutes).format(ISO_LOCAL_DATE_TIME) + "\","
                + "\"Location\":{\"LocationID\":1001,\"LocationCode\":\"4101\",\"LocationName\":\"Market Street Car Park\"}}");
    }
}
