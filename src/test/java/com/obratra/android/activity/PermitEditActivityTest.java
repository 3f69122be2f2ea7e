/*
 * Drives the resident permit through the app against a stub server: the switch dialog picks which
 * of the permit's vehicles is active, and the edit screen rewrites the vehicle list and refuses a
 * vehicle count outside its range. A new StubServer is started before each test and stopped after
 * it, so permit changes made in one test do not carry into the next. Rows are found through the
 * PermitRun and AppRun helpers, and server round trips are awaited with AppRun.waitUntil before
 * the result is asserted.
 */
package com.obratra.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.obratra.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import server.StubServer;
import testing.AppRun;
import testing.PermitRun;

@RunWith(RobolectricTestRunner.class)
public class PermitEditActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The resident permit's row on the permits screen. */
    private static View resident(HomeActivity home) {
        // The permits list's item at index 1 holds a nested list whose first row is the resident
        // permit. The lookup is repeated on each call rather than kept, so it reads the rows as
        // they are after a change.
        return AppRun.row(PermitRun.inner(PermitRun.permits(home), 1), 0);
    }

    private static EditText field(ViewGroup fields, int i) {
        // Each child of a vehicle list is one row with its own vehicleRegistration field, and i
        // picks the row.
        return fields.getChildAt(i).findViewById(R.id.vehicleRegistration);
    }

    @Test
    public void switchesTheActiveVehicleAndEditsTheVehiclesAndThePermitShowsThem() {
        // The controller is kept, not just the activity, so that home can be paused and resumed
        // around the edit screen.
        ActivityController<HomeActivity> home = PermitRun.start(server);
        PermitRun.openPermits(home.get());

        // Switch: the permit's vehicles, the active one chosen, another picked.
        resident(home.get()).findViewById(R.id.activePermitInfoButton).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        RecyclerView vehicles = change.findViewById(R.id.recyclerView);
        // Each row's texts form one inner list, so two inner lists mean the permit holds two
        // vehicles.
        assertEquals(List.of(List.of("AB12CDE"), List.of("XY34FGH")), AppRun.rows(vehicles));
        AppRun.row(vehicles, 1).performClick();
        change.findViewById(R.id.buttonYes).performClick();
        // The wait ends only when the dialog has closed and the resident row's first text shows
        // the newly active registration.
        AppRun.waitUntil(() -> !change.isShowing() && AppRun.texts(resident(home.get())).get(0).equals("XY34FGH"));

        // Edit: the active vehicle first, then the others; a new active vehicle replaces it.
        resident(home.get()).findViewById(R.id.activePermitEditButton).performClick();
        // Home is paused while the edit screen is on top and resumed once that screen finishes, in
        // the order a real return would take.
        home.pause();
        PermitEditActivity edit = PermitRun.next(PermitEditActivity.class).get();
        ViewGroup required = edit.findViewById(R.id.vehicleList);
        // Field 0 of the required list is the active vehicle, which is XY34FGH after the switch
        // above.
        assertEquals("XY34FGH", field(required, 0).getText().toString());
        field(required, 0).setText("CD56EFG");
        edit.findViewById(R.id.btnSave).performClick();
        // The save goes to the server, and the wait ends only once the screen is finishing.
        AppRun.waitUntil(edit::isFinishing);
        home.resume();
        AppRun.waitUntil(() -> AppRun.texts(resident(home.get())).get(0).equals("CD56EFG"));
        resident(home.get()).findViewById(R.id.activePermitInfoButton).performClick();
        RecyclerView edited = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        // Replacing the active vehicle puts CD56EFG first and keeps AB12CDE. XY34FGH, which the
        // edit overwrote, no longer appears.
        assertEquals(List.of(List.of("CD56EFG"), List.of("AB12CDE")), AppRun.rows(edited));
    }

    @Test
    public void offersFieldsUpToTheMaximumAndShowsTheRefusalBelowTheMinimum() {
        // Only the activity is kept here, because home is not paused in this test.
        HomeActivity home = PermitRun.start(server).get();
        PermitRun.openPermits(home);
        resident(home).findViewById(R.id.activePermitEditButton).performClick();
        PermitEditActivity edit = PermitRun.next(PermitEditActivity.class).get();

        // One to three vehicles: one required field (the active vehicle), two optional ones.
        ViewGroup required = edit.findViewById(R.id.vehicleList);
        ViewGroup optional = edit.findViewById(R.id.vehicleListExpansion);
        assertEquals(List.of("Vehicles (one active at a time)"), AppRun.texts(edit.findViewById(R.id.appbarTitle)));
        // One required field plus two optional fields gives the maximum of three vehicles. The
        // optional list's child at index 1 is therefore vehicle 3.
        assertEquals(List.of(1, 2), List.of(required.getChildCount(), optional.getChildCount()));
        assertTrue(AppRun.texts(optional.getChildAt(1)).contains("Vehicle 3 (optional)"));

        field(required, 0).setText("");
        // Clearing the active vehicle and the first optional vehicle leaves the permit below its
        // minimum of one vehicle.
        field(optional, 0).setText("");
        edit.findViewById(R.id.btnSave).performClick();
        // The refusal is an AlertDialog, so waiting on that type skips over any other kind of
        // dialog.
        AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("This permit needs 1 to 3 vehicles."));
        // A refused save leaves the screen open with the save button still enabled.
        assertFalse(edit.isFinishing());
        assertTrue(edit.findViewById(R.id.btnSave).isEnabled());
    }
}
