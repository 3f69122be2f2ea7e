/*
 * Robolectric tests of the payment history screen for an account logged in before start-up, run
 * against a local StubServer. openHistory opens the screen from the drawer and stores the activity
 * and list in fields that the other helpers rely on, so it must run first. Expected receipt
 * numbers come from the server's own state, filtered by payment time and sorted newest first, and
 * are compared with the rows each tab shows. Other tests open a receipt through the app's PDF
 * content provider, empty the account's invoices, or point the API at a dead port to see the error
 * dialogs.
 */
package com.obratra.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.obratra.android.R;
import com.obratra.android.activity.HomeActivity;

import app.core.SessionState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import server.State;
import server.StubServer;
import testing.AppRun;

/** Payment history (issue 15): receipts per tab from the stand-in, and a receipt opened as a PDF. */
@RunWith(RobolectricTestRunner.class)
public class PaymentHistoryFragmentTest {
    /**
     * The activity and list are null until openHistory sets them.
     */
    private StubServer server;
    private HomeActivity home;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
        // Logging in before any activity starts means the app starts with a session.
        AppRun.loggedIn(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void recentTabListsTheLast30DaysAndAReceiptOpensAsAPdf() throws Exception {
        openHistory();
        Instant now = Instant.now();
        // The default tab should show the receipts paid within the last 30 days.
        List<String> recent = paid(at -> at.isAfter(now.minus(Duration.ofDays(30))));
        assertTrue(((RadioButton) home.findViewById(R.id.fragment_payment_history_button_previous_previous)).isChecked());
        assertEquals(recent, numbers());
        // Guards against a pass in which both lists are simply empty.
        assertNotEquals(List.of(), recent);

        tapRow(0);
        // peek waits without taking the intent off the queue; the next line takes it.
        AppRun.waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        Uri pdf = view.getData();
        assertEquals("com.obratra.android.InvoicePDFProvider", pdf.getAuthority());
        // The viewer may read the URI only if the grant flag is set on the intent.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The viewer's part: the provider names the file it grants; the app wrote the stand-in's PDF into it.
        String name;
        // Queries the app's content provider for the file's display name, as a viewer would.
        try (Cursor file = home.getContentResolver().query(pdf, null, null, null, null)) {
            file.moveToFirst();
            name = file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        }
        assertEquals(recent.get(0) + ".pdf", name);
        // ISO-8859-1 maps each byte to one char, so the PDF's binary bytes decode without loss for
        // the text checks.
        String text = new String(Files.readAllBytes(new File(home.getExternalFilesDir("ObraTra Receipts"), name).toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-"));
        assertTrue(text.contains("(Receipt number: " + recent.get(0) + ")"));
    }

    @Test
    public void eachTabAsksForItsPeriod() {
        openHistory();
        ZoneId zone = ZoneId.systemDefault();
        YearMonth month = YearMonth.now(zone);
        // Tab labels use the short month name in the app's current locale.
        SimpleDateFormat monthName = new SimpleDateFormat("MMM", home.getResources().getConfiguration().getLocales().get(0));

        RadioButton current = home.findViewById(R.id.fragment_payment_history_button_current);
        assertEquals(monthName.format(new Date()), current.getText().toString());
        // The current tab holds receipts whose payment time falls in this calendar month in the
        // system zone.
        assertEquals(paid(at -> YearMonth.from(at.atZone(zone)).equals(month)), switchTo(current));

        RadioButton previous = home.findViewById(R.id.fragment_payment_history_button_previous);
        // The previous tab's label is the name of the month before, built from that month's first
        // day.
        assertEquals(monthName.format(Date.from(month.minusMonths(1).atDay(1).atStartOfDay(zone).toInstant())), previous.getText().toString());
        assertEquals(paid(at -> YearMonth.from(at.atZone(zone)).equals(month.minusMonths(1))), switchTo(previous));

        RadioButton threeMonths = home.findViewById(R.id.fragment_payment_history_button_three_months);
        // Three months means this month and the two before, e.g. in May: March, April and May.
        assertEquals(paid(at -> !YearMonth.from(at.atZone(zone)).isBefore(month.minusMonths(2))), switchTo(threeMonths));
    }

    @Test
    public void anAccountThatHasPaidNothingSeesAnEmptyList() throws Exception {
        // The account's invoices list is private, so it is emptied through reflection before the
        // screen opens.
        java.lang.reflect.Field invoices = State.Account.class.getDeclaredField("invoices");
        invoices.setAccessible(true);
        ((List<?>) invoices.get(server.state().account(AppRun.LOGIN))).clear();
        openHistory();
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void unreachableServerSaysTheListAndTheReceiptCouldNotBeLoaded() {
        openHistory();
        // Nothing listens on port 1 on loopback, so every later request fails to connect.
        System.setProperty("obratra.api.url", "http://127.0.0.1:1/");

        ((RadioButton) home.findViewById(R.id.fragment_payment_history_button_three_months)).performClick();
        AppRun.waitUntil(() -> AppRun.dialogSays("Your payment history could not be loaded."));
        // The rows loaded before the URL change are still shown, so a row can be tapped to request
        // its receipt.
        tapRow(0);
        AppRun.waitUntil(() -> AppRun.dialogSays("The receipt could not be loaded."));
        // A failed receipt load starts no viewer.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    /** Logged in at the start, payment history from the drawer; waits for its first list. */
    private void openHistory() {
        home = AppRun.startHome();
        // A login response must be held before the drawer's payment history item can be used.
        AppRun.waitUntil(() -> SessionState.loginResponse != null);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_payment_history, 0);
        // The list is ready only once it has an adapter; the first load sets one.
        AppRun.waitUntil(() -> home.findViewById(R.id.fragment_payment_history_list) != null
                && ((RecyclerView) home.findViewById(R.id.fragment_payment_history_list)).getAdapter() != null);
        list = home.findViewById(R.id.fragment_payment_history_list);
    }

    /** The stand-in's receipt numbers of this account paid when the condition holds, newest first. */
    private List<String> paid(Predicate<Instant> when) {
        // Map from receipt number to payment time, taken from the server state for the test
        // account.
        Map<String, Instant> receipts = server.state().receipts(server.state().account(AppRun.LOGIN));
        return receipts.keySet().stream().filter(n -> when.test(receipts.get(n)))
                .sorted((a, b) -> receipts.get(b).compareTo(receipts.get(a))).collect(Collectors.toList());
    }

    /** The receipt numbers the list shows. */
    private List<String> numbers() {
        // The first text of each row is the receipt number.
        return AppRun.rows(list).stream().map(row -> row.get(0)).collect(Collectors.toList());
    }

    private List<String> switchTo(RadioButton tab) {
        // Each load sets a new adapter, so waiting for a different instance shows that the tab's
        // list has arrived.
        RecyclerView.Adapter<?> before = list.getAdapter();
        tab.performClick();
        AppRun.waitUntil(() -> list.getAdapter() != before);
        return numbers();
    }

    /** Taps a row of the list and answers the question with "View". */
    private void tapRow(int position) {
        AppRun.row(list, position).performClick();
        // Tapping a row asks a question first; its positive button is the "View" answer.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
