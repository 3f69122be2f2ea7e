/*
 * Tests the visitor permit activation screen reached from the permits list in three cases. The
 * first is a full activation through the confirm screen, after which the permits list shows the
 * new permit. The second is an empty allowance, refused when the user submits, and the third is a
 * malformed registration, which is flagged and refused. Each test starts a StubServer, and the
 * PermitRun helpers start the home screen and open the permits list. openActivate presses the
 * first permit card's activate button, and availability reads the first text of the allowance
 * line.
 */
package com.obratra.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.core.DateFormats;
import com.obratra.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import server.StubServer;
import testing.AppRun;
import testing.PermitRun;

@RunWith(RobolectricTestRunner.class)
public class PermitActivateActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The visitor card's activate button, from the permits screen. */
    private static PermitActivateActivity openActivate(HomeActivity home) {
        // Row 0 is the visitor permit card, whose activate button starts PermitActivateActivity.
        AppRun.row(PermitRun.permits(home), 0).findViewById(R.id.buttonActivate).performClick();
        return PermitRun.next(PermitActivateActivity.class).get();
    }

    private static String availability(Activity activate) {
        // Only the first text found under the view is returned.
        return AppRun.texts(activate.findViewById(R.id.txt_valid_info)).get(0);
    }

    @Test
    public void activatesAVisitorPermitThroughTheConfirmScreenAndThePermitsShowIt() {
        ActivityController<HomeActivity> home = PermitRun.start(server);
        PermitRun.openPermits(home.get());
        PermitActivateActivity activate = openActivate(home.get());
        assertEquals("20 Visitor permit (1 day) available to use, 40 available to buy.", availability(activate));

        // The recent visitors' vehicles: Cancel closes them.
        activate.findViewById(R.id.btn_recent_vehicle).performClick();
        Dialog cancelled = ShadowDialog.getLatestDialog();
        cancelled.findViewById(R.id.cancelButton).performClick();
        assertFalse(cancelled.isShowing());

        // A recent visitor's vehicle, the day after tomorrow (after Immediately, Today, Tomorrow) at 09:30, for two days.
        activate.findViewById(R.id.btn_recent_vehicle).performClick();
        Dialog vehicles = ShadowDialog.getLatestDialog();
        RecyclerView recent = vehicles.findViewById(R.id.vehicleRecyclerView);
        // Two recent vehicles with one text each, so row 1 is GU35TAB.
        assertEquals(List.of(List.of("VS11TOR"), List.of("GU35TAB")), AppRun.rows(recent));
        AppRun.row(recent, 1).performClick();
        vehicles.findViewById(R.id.buttonYes).performClick();
        // Start day index 3 and duration index 1, giving the two-day span checked on the permit
        // below.
        activate.<Spinner>findViewById(R.id.start_day_spinner).setSelection(3);
        activate.<Spinner>findViewById(R.id.mi_duration_spinner).setSelection(1);
        // The time field only appears after a start day is chosen.
        AppRun.waitUntil(() -> activate.findViewById(R.id.txt_select_time).getVisibility() == View.VISIBLE);
        activate.findViewById(R.id.txt_select_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(List.of("09:30"), AppRun.texts(activate.findViewById(R.id.txt_select_time)));

        // Pausing home leaves the activate screen in front while the confirm screen opens, as on a
        // device.
        home.pause();
        activate.findViewById(R.id.submit).performClick();
        // The confirm screen's start is seen on the application, so the test waits for it there.
        AppRun.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The intent is kept so the confirm screen's result can be handed back to the activate
        // screen by hand.
        Intent confirmIntent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        ActivateConfirmActivity confirm = PermitRun.next(ActivateConfirmActivity.class).get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm dialog's start is today plus 2 days, formatted by DateFormats, followed by
        // the picked time.
        String start = DateFormats.formatDate(confirm, DateFormats.addDays(new Date(), 2)) + " 09:30";
        assertTrue(AppRun.texts(dialog.getWindow().getDecorView()).contains("Town Council Parking Services\nGU35TAB\n" + start));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitUntil(confirm::isFinishing);
        // Only the confirm screen's result code is passed back. The activate screen then finishes
        // with RESULT_OK.
        shadowOf(activate).receiveResult(confirmIntent, shadowOf(confirm).getResultCode(), null);
        assertEquals(Activity.RESULT_OK, shadowOf(activate).getResultCode());

        // Back on the permits screen: the new visitor permit from then for two days, and two fewer left.
        home.resume();
        // Waits until the visitor card's inner list holds the one new permit.
        AppRun.waitUntil(() -> PermitRun.inner(PermitRun.permits(home.get()), 0).getAdapter().getItemCount() == 1);
        List<String> permit = AppRun.rows(PermitRun.inner(PermitRun.permits(home.get()), 0)).get(0);
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
        // Start today plus 2 and end today plus 4, both at 09:30, in dd/MM/yyyy form: a span of
        // two days.
        assertEquals(List.of("GU35TAB", "Visitor permit", "Town Council Parking Services",
                day.format(DateFormats.addDays(new Date(), 2)) + " - 09:30", day.format(DateFormats.addDays(new Date(), 4)) + " - 09:30"), permit.subList(0, 5));
        // 20 minus the two days used leaves 18.
        assertEquals("18 Visitor permit (1 day) available to use, 40 available to buy.", availability(openActivate(home.get())));
    }

    @Test
    public void noAllowanceLeftShowsRunningLowAndTheStandInRefusesMore() {
        HomeActivity home = PermitRun.start(server).get();
        // Uses up all 20 of the visitor allowance before the screen is opened.
        PermitRun.activateVisitor(20, "GU35TAB");
        RecyclerView permits = PermitRun.openPermits(home);
        assertEquals(List.of("Visitor permit", "Activate a permit", "1 virtual permit", "1 permit running low"),
                AppRun.texts(AppRun.row(permits, 0)));

        PermitActivateActivity activate = openActivate(home);
        assertEquals("0 Visitor permit (1 day) available to use, 40 available to buy.", availability(activate));
        // With 0 left, no duration can be offered.
        assertEquals(0, activate.<Spinner>findViewById(R.id.mi_duration_spinner).getCount());
        ((EditText) activate.findViewById(R.id.vrm_input)).setText("VS11TOR");
        activate.findViewById(R.id.submit).performClick();
        AppRun.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("There is not enough visitor allowance left: 0 to use.", ShadowToast.getTextOfLatestToast());
        // No confirm screen was started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void invalidVrmIsFlaggedAndTheStandInRefusesIt() {
        HomeActivity home = PermitRun.start(server).get();
        PermitRun.openPermits(home);
        PermitActivateActivity activate = openActivate(home);
        ((EditText) activate.findViewById(R.id.vrm_input)).setText("V5!");
        // The format hint shows as soon as the text is set, before any submit.
        assertEquals(View.VISIBLE, activate.findViewById(R.id.vehicle_format).getVisibility());
        activate.findViewById(R.id.submit).performClick();
        AppRun.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Enter a valid vehicle registration (2 to 8 letters and digits).", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
