/*
 * Robolectric tests for cancelling an active visitor permit from its row, against a stub server
 * started and stopped around each test. One test confirms the cancel and waits for the success
 * toast and an empty permit list. The other points the API URL at an unreachable port once the row
 * is shown and expects the generic error toast.
 */
package app.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.obratra.android.R;
import com.obratra.android.activity.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;
import testing.AppRun;
import testing.PermitRun;

@RunWith(RobolectricTestRunner.class)
public class ActiveItemsAdapterTest {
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
    public void cancelsAVisitorPermitFromItsRowAndTheListDropsIt() {
        HomeActivity home = PermitRun.start(server).get();
        // A visitor permit for GU35TAB is activated so the open permits list has a row to cancel.
        PermitRun.activateVisitor(2, "GU35TAB");
        // The first row of the first inner list, whose first text is the registration.
        View row = AppRun.row(PermitRun.inner(PermitRun.openPermits(home), 0), 0);
        assertEquals("GU35TAB", AppRun.texts(row).get(0));

        row.findViewById(R.id.btnActiveItemCancel).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The cancel opens a confirmation titled "Cancel Permit?".
        assertEquals("Cancel Permit?", shadowOf(confirm).getTitle());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Your stay has been cancelled.", ShadowToast.getTextOfLatestToast());
        // The wait reads the permits view again until its first inner list holds no items.
        AppRun.waitUntil(() -> PermitRun.inner(PermitRun.permits(home), 0).getAdapter().getItemCount() == 0);
    }

    @Test
    public void aCancelThatNeverReachesTheServerSaysItWentWrong() {
        HomeActivity home = PermitRun.start(server).get();
        PermitRun.activateVisitor(2, "GU35TAB");
        View row = AppRun.row(PermitRun.inner(PermitRun.openPermits(home), 0), 0);
        // Set after the row is shown, so only the cancel request goes to the unreachable port.
        System.setProperty("obratra.api.url", "http://127.0.0.1:1/");

        row.findViewById(R.id.btnActiveItemCancel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitUntil(() -> home.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
    }
}
