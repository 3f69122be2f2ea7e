/*
 * Tests the vehicles screen opened from the drawer's account details: adding, editing, disabling
 * and re-enabling vehicles against the stub server. It also checks that the pay screen's vehicle
 * spinner reflects those changes rather than an earlier load. setUp starts the server and a
 * permit-ready home before each test, and the helpers open each screen the way a user would, then
 * wait until the list shows the expected rows. The last three tests bind adapters directly to
 * check that a reused row or spinner view keeps nothing from an earlier item or from another
 * context.
 */
package com.obratra.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.HintSpinnerAdapter;
import app.adapters.MerchantListAdapter;
import app.adapters.VehicleListAdapter;

import com.google.android.material.navigation.NavigationView;
import com.obratra.android.R;
import com.obratra.android.objects.Merchant;
import com.obratra.android.objects.Vehicle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import server.StubServer;
import testing.AppRun;
import testing.PermitRun;

@RunWith(RobolectricTestRunner.class)
public class VehiclesActivityTest {
    private StubServer server;
    /**
     * This is the home started in setUp, from which the helpers open further screens.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
        home = PermitRun.start(server).get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The drawer's account screen, its vehicles button: the vehicles screen. */
    private VehiclesActivity openVehicles() {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_account_details, 0);
        // The account screen appears within home, so the wait is for its vehicles button to show
        // up among home's views.
        AppRun.waitUntil(() -> home.findViewById(R.id.vehicles_button) != null);
        home.findViewById(R.id.vehicles_button).performClick();
        // Robolectric only records the started intent, so the vehicles screen is built from it by
        // hand.
        return Robolectric.buildActivity(VehiclesActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private static RecyclerView list(VehiclesActivity screen) {
        return screen.findViewById(R.id.vehicle_recycler_view);
    }

    private static void waitForRows(VehiclesActivity screen, List<List<String>> rows) {
        // Rows are compared as lists of texts, so the wait ends only when the whole list matches,
        // order included.
        AppRun.waitUntil(() -> list(screen).getAdapter() != null && AppRun.rows(list(screen)).equals(rows));
    }

    @Test
    public void addsEditsDisablesAndEnablesAVehicle() {
        VehiclesActivity screen = openVehicles();
        // Row 0 is the Add entry, followed by the two stub vehicles, each shown as registration,
        // body type and colour.
        List<String> add = List.of("Add a vehicle"), first = List.of("AB12CDE", "Hatchback", "Blue"), second = List.of("XY34FGH", "Estate", "Silver");
        waitForRows(screen, List.of(add, first, second));

        // Add: a blank editor, the VRM in capitals without spaces.
        AppRun.row(list(screen), 0).performClick();
        Dialog editor = ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.vrm)).setText("nw24 car");
        ((Spinner) editor.findViewById(R.id.vehicleMake)).setSelection(5);
        ((EditText) editor.findViewById(R.id.model)).setText("Focus");
        editor.findViewById(R.id.saveButton).performClick();
        // The saved row shows "nw24 car" as NW24CAR, followed by the make and model; no colour
        // text appears because none was chosen.
        List<String> added = List.of("NW24CAR", "Ford", "Focus");
        // The new vehicle is added at the end of the list.
        waitForRows(screen, List.of(add, first, second, added));

        // Edit: the editor shows the vehicle; a new colour is saved.
        AppRun.row(list(screen), 3).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("NW24CAR", ((EditText) edit.findViewById(R.id.vrm)).getText().toString());
        assertEquals("Ford", ((Spinner) edit.findViewById(R.id.vehicleMake)).getSelectedItem().toString());
        ((Spinner) edit.findViewById(R.id.vehicleColour)).setSelection(6);
        edit.findViewById(R.id.saveButton).performClick();
        // The chosen colour now appears as a fourth text on the row.
        List<String> edited = List.of("NW24CAR", "Ford", "Focus", "Red");
        waitForRows(screen, List.of(add, first, second, edited));

        // Disable after confirming: gone from the list; Undo enables it again.
        AppRun.row(list(screen), 1).performClick();
        // Row 1 is AB12CDE; its disable button asks for confirmation in an AlertDialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.disableButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitUntil(() -> screen.findViewById(R.id.snackbar_action) != null);
        View undo = screen.findViewById(R.id.snackbar_action); // the snackbar may time out while the list reloads
        // AB12CDE leaves the list. The Undo view was taken before this wait so it can still be
        // clicked afterwards.
        waitForRows(screen, List.of(add, second, edited));
        undo.performClick();
        // Re-enabling is confirmed by the vehicle_enabled toast, after which AB12CDE is back at
        // row 1.
        AppRun.waitUntil(() -> screen.getString(R.string.vehicle_enabled).equals(ShadowToast.getTextOfLatestToast()));
        waitForRows(screen, List.of(add, first, second, edited));

        // The editor's back arrow closes it unsaved.
        AppRun.row(list(screen), 1).performClick();
        Dialog closing = ShadowDialog.getLatestDialog();
        closing.findViewById(R.id.htBackButton).performClick();
        // The back arrow dismisses the editor without a save.
        assertFalse(closing.isShowing());
    }

    /** The map from the drawer, the first location's details, its start-stay button: the pay screen's vehicle choices. */
    private List<String> payScreenVehicles() {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_locations, 0);
        AppRun.startStayFromFirstRow(home);
        PayStayCreateActivity pay = PermitRun.next(PayStayCreateActivity.class).get();
        Spinner spinner = pay.findViewById(R.id.vehicleSpinner);
        // Entry 0 of the spinner is skipped, so the wait needs at least two entries and the loop
        // starts at 1.
        AppRun.waitUntil(() -> spinner.getCount() > 1);
        List<String> out = new java.util.ArrayList<>();
        // The text of each entry is read from a new view built by the spinner's adapter.
        for (int i = 1; i < spinner.getCount(); i++) out.add(AppRun.texts(spinner.getAdapter().getView(i, null, spinner)).get(0));
        // The pay screen is finished so the next call opens a new one, which loads the vehicles
        // again.
        pay.finish();
        return out;
    }

    @Test
    public void thePayScreenOffersTheVehiclesAsChangedNotAsCached() {
        assertEquals(List.of("AB12CDE Blue Hatchback", "XY34FGH Silver Estate"), payScreenVehicles());

        VehiclesActivity screen = openVehicles();
        // Three items means the Add row plus the two stub vehicles.
        AppRun.waitUntil(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getItemCount() == 3);
        AppRun.row(list(screen), 1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.disableButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Disabling row 1 (AB12CDE) leaves two items.
        AppRun.waitUntil(() -> list(screen).getAdapter().getItemCount() == 2);
        // Row 0 opens a blank editor, and only a VRM is given.
        AppRun.row(list(screen), 0).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.vrm)).setText("NW24CAR");
        ShadowDialog.getLatestDialog().findViewById(R.id.saveButton).performClick();
        AppRun.waitUntil(() -> list(screen).getAdapter().getItemCount() == 3);
        screen.finish();

        // The pay screen drops the disabled AB12CDE and lists NW24CAR, which has no make or
        // colour, so it shows the changed vehicles rather than the earlier list.
        assertEquals(List.of("XY34FGH Silver Estate", "NW24CAR"), payScreenVehicles());
    }

    @Test
    public void aRecycledVehicleRowShowsEveryFieldOfItsVehicle() {
        // bare has only a VRM, while full has every field set.
        Vehicle bare = new Vehicle(), full = new Vehicle();
        bare.VRM = "NW24CAR";
        bare.vehicleMake = bare.vehicleModel = bare.vehicleColour = null;
        full.VRM = "AB12CDE";
        full.vehicleMake = "Ford";
        full.vehicleModel = "Focus";
        full.vehicleColour = "Blue";
        // Vehicle i sits at adapter position i + 1, so bare is at position 1 and full at position
        // 2.
        VehicleListAdapter adapter = new VehicleListAdapter(home, new Vehicle[]{bare, full}, false, null);
        RecyclerView parent = new RecyclerView(home);
        parent.setLayoutManager(new LinearLayoutManager(home));
        // The row is created once for bare's view type and then bound to bare and to full, as a
        // reused row would be.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(parent, adapter.getItemViewType(1));
        adapter.onBindViewHolder(row, 1);
        adapter.onBindViewHolder(row, 2);
        // Every field of full must show; any blank carried over from bare would make this
        // assertion fail.
        assertEquals(List.of("AB12CDE", "Ford", "Focus", "Blue"), AppRun.texts(row.itemView));
    }

    @Test
    public void aRecycledMerchantRowTicksOnlyATickedMerchant() {
        Merchant first = new Merchant(), second = new Merchant();
        MerchantListAdapter adapter = new MerchantListAdapter(home, new Merchant[]{first, second});
        // One holder bound to both merchants stands in for a reused row.
        MerchantListAdapter.MerchantViewHolder row = adapter.onCreateViewHolder(new FrameLayout(home), 0);
        adapter.onBindViewHolder(row, 0);
        // Ticking while bound to first sets first.isChecked. Rebinding to second must clear the
        // box and leave second unticked.
        row.checkBox.performClick();
        adapter.onBindViewHolder(row, 1);
        assertEquals(List.of(false, true, false), List.of(row.checkBox.isChecked(), first.isChecked, second.isChecked));
    }

    @Test
    public void aVehicleSpinnerBuildsItsRowsOnItsOwnScreen() {
        HintSpinnerAdapter makes = new HintSpinnerAdapter(home, R.layout.hint_spinner_item, new ArrayList<>(List.of("Ford")));
        new HintSpinnerAdapter(home.getApplicationContext(), R.layout.hint_spinner_item, new ArrayList<>(List.of("Blue")));
        // A second adapter built afterwards with the application context must not change the
        // context the first adapter builds its views with.
        assertSame(home, makes.getView(1, null, new FrameLayout(home)).getContext());
    }
}
