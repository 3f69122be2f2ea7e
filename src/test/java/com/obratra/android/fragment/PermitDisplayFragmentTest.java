/*
 * Robolectric tests of the permits screen and its two adapters. Drawer tests start the app through
 * PermitRun against a local StubServer, open the permits list, and read the type cards and each
 * card's inner list of permits. Server state is then changed by advancing its clock or clearing a
 * private list through reflection, and the tests expect a pull-to-refresh or the closing of a
 * dialog to reload the list. The adapter tests build ActivePermitAdapter and ActiveItemTypeAdapter
 * directly from JSON and bind one view holder to several items in turn. In this way they check
 * that rebinding a holder leaves nothing behind from its earlier item.
 */
package com.obratra.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ActivePermitAdapter;
import app.adapters.ActiveItemTypeAdapter;

import app.core.Prefs;
import com.obratra.android.R;
import com.obratra.android.activity.HomeActivity;
import com.obratra.android.activity.ObraTraActivity;
import com.obratra.android.objects.ActiveItem;
import com.obratra.android.objects.ActiveItems;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

import server.StubServer;
import testing.AppRun;
import testing.PermitRun;

@RunWith(RobolectricTestRunner.class)
public class PermitDisplayFragmentTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void drawerShowsACardPerPermitTypeAndPullingReloadsIt() throws Exception {
        // PermitRun.start returns an activity controller; get() gives the running activity.
        HomeActivity home = PermitRun.start(server).get();
        RecyclerView permits = PermitRun.openPermits(home);

        assertTrue(ObraTraActivity.getCurrentFragment() instanceof PermitDisplayFragment);
        // Visitor types first: the type, its activate button and its count of virtual permits, none running low.
        List<List<String>> cards = AppRun.rows(permits);
        // Cards are listed with visitor types first; the resident card shows only its type name.
        assertEquals(List.of(List.of("Visitor permit", "Activate a permit", "1 virtual permit"), List.of("Resident permit")), cards);
        // The visitor card's inner list is empty, because no visitor permit is active yet.
        assertTrue(AppRun.rows(PermitRun.inner(permits, 0)).isEmpty());
        // The resident permit: its active vehicle, dates and the buttons to change, edit and show it.
        List<String> resident = AppRun.rows(PermitRun.inner(permits, 1)).get(0);
        assertEquals("AB12CDE", resident.get(0));
        // Positions 3 and 4 hold the start and end dates; only their prefixes are checked, since
        // the dates depend on the clock.
        assertTrue(resident.toString(), resident.get(3).startsWith("Started ") && resident.get(4).startsWith("Ends "));
        assertEquals(List.of("Change vehicle", "Edit", "Show permit"), resident.subList(5, 8));

        // A year on the resident permit has ended: pulling the list down shows that.
        server.state().advanceClock(Duration.ofDays(400));
        PermitRun.pull(home.findViewById(R.id.fragment_permit_display_list_refresh));
        // Only the visitor card is left after the refresh.
        AppRun.waitUntil(() -> AppRun.rows(PermitRun.permits(home)).size() == 1);
        assertEquals("Visitor permit", AppRun.rows(PermitRun.permits(home)).get(0).get(0));
    }

    @Test
    public void casualUserGetsTheAccountRequiredPanelOnThePermitsDefaultView() {
        // Both preferences are set before start-up so that the first screen is the permits view
        // for a casual account.
        Prefs.setDefaultView(RuntimeEnvironment.getApplication(), Prefs.DefaultView.Permit);
        Prefs.putBooleanPreference(RuntimeEnvironment.getApplication(), "PREFERENCE_CASUAL_ACCOUNT", true);
        HomeActivity home = PermitRun.start(server).get();
        AppRun.waitUntil(() -> ObraTraActivity.getCurrentFragment() instanceof PermitDisplayFragment
                && home.findViewById(R.id.fragment_account_required_main_id) != null);

        assertEquals(View.VISIBLE, home.findViewById(R.id.fragment_account_required_main_id).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.register_button).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.fragment_display_permits_no_permits).getVisibility());
        RecyclerView permits = home.findViewById(R.id.fragment_permit_display_list);
        // No adapter is ever set on the permits list for a casual account.
        assertTrue(permits.getAdapter() == null);
    }

    @Test
    public void visitorTypeWithNothingToActivateCountsNoneAndItsButtonDescribesIt() throws Exception {
        HomeActivity home = PermitRun.start(server).get();
        // Activates a visitor permit for the vehicle, so the card's inner list has a row.
        PermitRun.activateVisitor(1, "GU35TAB");
        // The account keeps its visitor permit but its allowance is withdrawn (the stand-in has no command for that).
        Field allowances = server.state().account(AppRun.LOGIN).getClass().getDeclaredField("allowances");
        allowances.setAccessible(true);
        ((List<?>) allowances.get(server.state().account(AppRun.LOGIN))).clear();
        RecyclerView permits = PermitRun.openPermits(home);

        View card = AppRun.row(permits, 0);
        assertEquals(List.of("Visitor permit", "Activate a permit", "No virtual permits"), AppRun.texts(card));
        // The inner list still shows the vehicle whose permit is active.
        assertEquals("GU35TAB", AppRun.rows(PermitRun.inner(permits, 0)).get(0).get(0));
        card.findViewById(R.id.buttonActivate).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("VISITOR PERMIT", AppRun.texts(dialog.findViewById(R.id.titleText)).get(0));
        // Closing it reloads the list.
        server.state().advanceClock(Duration.ofDays(2));
        dialog.findViewById(R.id.closeButton).performClick();
        assertFalse(dialog.isShowing());
        // Waits for the list to reload down to one card after the dialog closes.
        AppRun.waitUntil(() -> AppRun.rows(PermitRun.permits(home)).size() == 1);
    }

    private static ActiveItem permit(String attachment, String vehicle, Integer beginDays, Integer endDays) {
        // Seconds set to 30 and no nanos make LocalDateTime.toString always print exactly
        // "HH:mm:ss", since a zero seconds field would be left out.
        LocalDateTime now = LocalDateTime.now().withNano(0).withSecond(30);
        // A null day offset leaves that date field out of the JSON, so the item has no start or no
        // end.
        return ActiveItem.fromJSONString("{\"VRMAttachmentType\":\"" + attachment + "\",\"ActiveVehicle\":\"" + vehicle + "\",\"Vehicles\":[\"" + vehicle + "\"]"
                + (beginDays == null ? "" : ",\"DateTimeBeginStay\":\"" + now.plusDays(beginDays) + "\"")
                + (endDays == null ? "" : ",\"DateTimeEndStay\":\"" + now.plusDays(endDays) + "\"") + "}");
    }

    /** What a permit card shows: its texts, the colours of vehicle, start and end, and its highlight bar's colour. */
    private static List<Object> looks(ActivePermitAdapter.ActivePermitViewHolder card) {
        // Collects the texts, the three text colours and the highlight bar's colour, so one
        // equality check covers every attribute a bind sets.
        return List.of(AppRun.texts(card.itemView), card.vehicleText.getCurrentTextColor(), card.startText.getCurrentTextColor(),
                card.endText.getCurrentTextColor(), ((ColorDrawable) card.highlightView.getBackground()).getColor());
    }

    @Test
    public void aRecycledPermitCardShowsItsNewPermitAsAFreshCardDoes() {
        HomeActivity home = AppRun.startHome();
        // Expired with a placeholder vehicle and no start; no vehicle, start or end; then a current permit.
        ActiveItem[] items = {permit("FIXEDLISTSELECT", "", null, -1), permit("", "", null, null), permit("", "AB12CDE", -2, 1)};
        ActivePermitAdapter adapter = new ActivePermitAdapter(home, items, null);
        RecyclerView parent = new RecyclerView(home);
        parent.setLayoutManager(new LinearLayoutManager(home));
        ActivePermitAdapter.ActivePermitViewHolder fresh = adapter.onCreateViewHolder(parent, 0);
        // The reference card is bound only to the current permit.
        adapter.bindItem(fresh, 2);
        for (int before = 0; before < 2; before++) {
            ActivePermitAdapter.ActivePermitViewHolder card = adapter.onCreateViewHolder(parent, 0);
            adapter.bindItem(card, before);
            // Each card is first bound to item 0 or 1, then rebound to item 2; it must then look
            // like the fresh card, so binding has to reset every attribute an earlier bind set.
            adapter.bindItem(card, 2);
            assertEquals(looks(fresh), looks(card));
        }
    }

    @Test
    public void aRecycledVisitorCardHidesTheRunningLowTextForATypeWithNoPermits() {
        HomeActivity home = AppRun.startHome();
        // Type A has two permits to activate and type B has none.
        ActiveItems items = ActiveItems.fromJSONString("{\"ItemTypes\":[{\"TypeCode\":\"A\",\"ActivationType\":\"VISITOR\"},"
                + "{\"TypeCode\":\"B\",\"ActivationType\":\"VISITOR\"}],\"ActivatablePermits\":[{\"TypeCode\":\"A\",\"AvailableToUse\":2}],"
                + "\"ActivatableAuthorities\":[],\"StayItems\":[]}");
        ActiveItemTypeAdapter adapter = new ActiveItemTypeAdapter(home, items, home, null);
        RecyclerView parent = new RecyclerView(home);
        parent.setLayoutManager(new LinearLayoutManager(home));
        // Both positions share the view type of position 0, so one holder can be rebound from A to
        // B.
        RecyclerView.ViewHolder card = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
        adapter.onBindViewHolder(card, 0);
        View runningLow = card.itemView.findViewById(R.id.textRunningLowCount);
        assertEquals(View.VISIBLE, runningLow.getVisibility());
        adapter.onBindViewHolder(card, 1);
        // Rebinding to B, which has no permits, must hide the running-low text that A's bind made
        // visible.
        assertEquals(View.INVISIBLE, runningLow.getVisibility());
    }
}
