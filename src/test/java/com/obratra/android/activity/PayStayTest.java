/*
 * Drives PayStayCreateActivity end to end under Robolectric against a StubServer. Each test opens
 * the pay screen either from the map screen's first location row or from a deep link, then fills
 * in the vehicle and tariff. It continues to the summary fragment, pays on account or by card, and
 * reads the outcome from the StayPaymentDialog and the server's state. The helpers at the bottom
 * hold the shared steps and keep the fields homeScreen, home, payIntent and pay pointing at the
 * screens in use. openPayScreenFromHome or openByDeepLink must therefore run before any helper
 * that reads pay.
 */
package com.obratra.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import app.core.LocationHelper;
import app.core.Prefs;
import app.core.SessionState;
import app.dialogs.ActionDialog;
import app.dialogs.ConfirmDialog;
import app.dialogs.LoadingDialog;
import app.dialogs.StayPaymentDialog;
import com.obratra.android.R;
import notifications.StayNotifier;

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
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.State;
import server.StubServer;
import testing.AppRun;

/** Paying for a stay (issue 11): from a location's details or a deep link, to the stand-in holding the stay. */
@RunWith(RobolectricTestRunner.class)
public class PayStayTest {
    /**
     * Most tests expect this card to be accepted. enterCard fills in the same expiry and CVV for
     * every number, so only the number differs between tests.
     */
    private static final String CARD = "5555000000004448";
    private StubServer server;
    private ActivityController<HomeActivity> homeScreen;
    private HomeActivity home;
    private Intent payIntent;
    private PayStayCreateActivity pay;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
        // Granted so the stay notification checked in the first test can be posted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void payOnAccountWithTheDefaultCardFromTheLocationDetails() {
        AppRun.loggedIn(server);
        openPayScreenFromHome();
        Spinner vehicles = pay.findViewById(R.id.vehicleSpinner);
        // The spinner reaches three entries once the account's vehicles load. Index 2 is then
        // picked with animation turned off.
        AppRun.waitUntil(() -> vehicles.getCount() == 3);
        vehicles.setSelection(2, false); // XY34FGH, which has the location's resident discount

        // The summary is read as the flat list of texts in the confirm fragment's view.
        // containsAll ignores their order.
        List<String> summary = AppRun.texts(continueWithFirstTariff().getView());
        assertTrue(summary.toString(), summary.containsAll(List.of("XY34FGH", "£1.20", "Discount", "£0.60")));
        // No card form is filled here, unlike the next test, because this account keeps its stored
        // card.
        shown("PAY_STAY_CREATE_CONFIRM").getView().findViewById(R.id.pay_with_promise).performClick();

        StayPaymentDialog result = paymentResult();
        assertTrue(AppRun.texts(result.getWindow().getDecorView()).contains("Payment successful"));
        State.Account sam = server.state().account(AppRun.LOGIN);
        // Exactly one active stay for the account shows the payment reached the server once.
        assertEquals(1, server.state().activeStayCount(sam));
        // The notification text joins the chosen registration and the location name.
        assertTrue(shadowOf(StayNotifier.getNotificationManager(pay)).getAllNotifications().stream()
                .anyMatch(n -> "XY34FGH, Market Street Car Park".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));

        // Done: back on the map, the slide-up list shows the active stays, the new one among them.
        result.findViewById(R.id.help_who_can_see).performClick();
        // backHome hands the pay screen's result to the map screen, which must then list the new
        // stay.
        backHome();
        AppRun.waitUntil(() -> AppRun.rows(AppRun.locationList(home)).stream().anyMatch(row -> row.contains("XY34FGH")));
    }

    @Test
    public void payWithANewCardForANewVehicleFromTomorrowMorning() throws Exception {
        State.Account sam = server.state().account(AppRun.LOGIN);
        // Reflection clears the server account's private card field, so the flow has to ask for a
        // card.
        java.lang.reflect.Field card = State.Account.class.getDeclaredField("card");
        card.setAccessible(true);
        card.set(sam, null); // as an account that never stored a card
        AppRun.loggedIn(server);
        openPayScreenFromHome();
        Spinner vehicles = pay.findViewById(R.id.vehicleSpinner);
        AppRun.waitUntil(() -> vehicles.getCount() == 3);

        // The vehicle is added through the dialog in lower case with a space. The summary below
        // expects it normalised as NW24CAR.
        pay.findViewById(R.id.buttonAdd).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.vrm)).setText("nw24 car");
        add.findViewById(R.id.saveButton).performClick();
        // A fourth entry with a non-zero selection shows the new vehicle was saved and chosen.
        AppRun.waitUntil(() -> vehicles.getCount() == 4 && vehicles.getSelectedItemPosition() > 0);

        Spinner duration = pay.findViewById(R.id.duration_spinner);
        ((Spinner) pay.findViewById(R.id.whenSpinner)).setSelection(2); // Now, Today, Tomorrow
        // startDay 1 is tomorrow, the third entry counting from Now. The test also waits for the
        // duration adapter to be set before it picks a time.
        AppRun.waitUntil(() -> pay.getCreateDetails().startDay == 1 && duration.getAdapter() != null);
        pay.findViewById(R.id.timedisplay).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets 10:00 tomorrow. The test rebuilds the same start below with Calendar, using the
        // device's own formats, so it does not depend on the locale.
        picker.updateTime(10, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.finishRequests(); // the durations of each start chosen come back in turn: the last one's stay
        AppRun.waitUntil(() -> duration.getAdapter() != null);

        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 1);
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 0);
        // The expected text is the long date, then " starting at ", then the short time. The
        // summary line only has to begin with it.
        String starting = DateFormat.getLongDateFormat(pay).format(start.getTime()) + " starting at " + DateFormat.getTimeFormat(pay).format(start.getTime());
        List<String> summary = AppRun.texts(continueWithFirstTariff().getView());
        assertTrue(summary.toString(), summary.contains("NW24CAR") && summary.stream().anyMatch(t -> t.startsWith(starting)));
        shown("PAY_STAY_CREATE_CONFIRM").getView().findViewById(R.id.pay_with_promise).performClick();

        enterCard(CARD);
        assertTrue(AppRun.texts(paymentResult().getWindow().getDecorView()).contains("Payment successful"));
        assertEquals(1, server.state().activeStayCount(sam));
    }

    @Test
    public void threeDSecureCardIsCheckedInThePageAndThePaymentResubmitted() throws IOException {
        // This test is not logged in, so the registration is typed rather than picked from a list.
        openPayScreenFromHome();
        ((EditText) pay.findViewById(R.id.vehicleEditText)).setText("CA51XYZ");
        continueWithFirstTariff().getView().findViewById(R.id.pay_with_promise).performClick();
        enterCard("4000000000003188");

        // This card number is expected to start the check activity. The test builds that activity
        // itself from the started intent.
        AppRun.waitUntil(() -> shadowOf(pay).peekNextStartedActivity() != null);
        Intent check = shadowOf(pay).getNextStartedActivity();
        ThreeDSecureCheckActivity page = Robolectric.buildActivity(ThreeDSecureCheckActivity.class, check).setup().get();
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.mWebView));
        // The WebView's part: the page posts to the issuer, the user approves, the issuer returns to its return page.
        String md = field(new String(Base64.decode(web.getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8), "name=\"MD\" value");
        // The test plays the browser: it posts the approval straight to the server's completion
        // page and keeps the HTML that comes back.
        String returned = post(server.url() + "threeds-complete", "MD=" + md + "&Action=APPROVE");
        // Reporting the completion page as finished makes the activity evaluate JavaScript. The
        // two callbacks below answer in order: first the status as a JSON string, then a JSON
        // array of cres, PaRes and MD read from the returned page.
        web.getWebViewClient().onPageFinished(page.findViewById(R.id.mWebView), server.url() + "threeds-complete");
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + field(returned, "id=\"hidStatus\" value") + "\"");
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("[\"" + field(returned, "id=\"cres\" value") + "\",\""
                + field(returned, "id=\"PaRes\" value") + "\",\"" + field(returned, "id=\"MD\" value") + "\"]");
        assertTrue(page.isFinishing());

        // The result is passed back by hand, because the check activity was built separately from
        // the pay screen.
        shadowOf(pay).receiveResult(check, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertTrue(AppRun.texts(paymentResult().getWindow().getDecorView()).contains("Payment successful"));
        // accountForToken finds whichever account the session token now belongs to.
        assertEquals(1, server.state().activeStayCount(server.state().accountForToken(SessionState.sessionToken)));
    }

    @Test
    public void casualPaymentKeepsTheCasualAccountsToken() {
        openPayScreenFromHome();
        ((EditText) pay.findViewById(R.id.vehicleEditText)).setText("ca51 xyz");
        ((SwitchCompat) pay.findViewById(R.id.reminderSwitch)).setChecked(true);
        ((EditText) pay.findViewById(R.id.mobileEditText)).setText("07700900456");
        List<String> summary = AppRun.texts(continueWithFirstTariff().getView());
        // The amounts add up: 1.20 + 0.10 + 0.20 = 1.50, the total.
        assertTrue(summary.toString(), summary.containsAll(List.of("CA51XYZ", "£1.20", "£0.10", "Surcharge", "£0.20", "£1.50")));
        shown("PAY_STAY_CREATE_CONFIRM").getView().findViewById(R.id.pay_with_promise).performClick();
        enterCard(CARD);
        StayPaymentDialog result = paymentResult();

        // After a casual payment, the stored token, the session token and a casual server account
        // must all agree.
        String token = Prefs.getStringPreference(pay, Prefs.PREFERENCE_LOGIN_TOKEN, "");
        State.Account casual = server.state().accountForToken(token);
        assertTrue(casual.casual());
        assertEquals(token, SessionState.sessionToken);
        // A casual session does not count as a full account.
        assertFalse(SessionState.hasFullAccount(pay));
        assertEquals(1, server.state().activeStayCount(casual));

        // "Create account": the map screen gets the mobile number back and opens the registration with it; the map then shows the stay.
        result.findViewById(R.id.done_button).performClick();
        backHome();
        // The map screen starts registration with the mobile number typed earlier.
        Intent register = shadowOf(home).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        assertEquals("07700900456", register.getStringExtra("ARG_MOBILE_NUMBER"));
        AppRun.waitUntil(() -> AppRun.rows(AppRun.locationList(home)).stream().anyMatch(row -> row.contains("CA51XYZ")));
    }

    @Test
    public void deepLinkToAChargerPaysAndPollsUntilChargingStarts() throws Exception {
        StayPaymentDialog result = payAtChargerUntilAPollFails();
        // The charger code in the deep link resolves to charger id 301 in the create details.
        assertEquals(301, pay.getCreateDetails().EVChargerID);
        // Then it polls until charging starts, once every 6 s.
        int polls = evPolls();
        result.findViewById(R.id.pending_button).performClick();
        AppRun.finishRequests(); // what the click sent is answered
        // The count is unchanged once the click's requests are answered, so the next poll is still
        // waiting out its interval.
        assertEquals(polls, evPolls()); // the next poll waits its 6 s
        pollUntil(result, "Your vehicle is charging");
        assertEquals(1, server.state().activeStayCount(server.state().account(AppRun.LOGIN)));
    }

    @Test
    public void deepLinkWithAnUnknownCodeShowsTheErrorAndTheLocationSearch() {
        // 9999 is a code the server does not know.
        openByDeepLink("9999");
        assertEquals("The location could not be found.", ShadowToast.getTextOfLatestToast());
        // After the error toast, the pay screen opens the location search.
        assertEquals(LocationSearchActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void paymentDialogCancelsTheStayWhenChargingCannotBeConfirmed() throws InterruptedException {
        StayPaymentDialog result = payAtChargerUntilAPollFails();
        // In this test the retry button is expected to cancel the stay rather than poll again.
        result.findViewById(R.id.retry_button).performClick();
        AppRun.waitUntil(() -> "Stay cancelled".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pay.isFinishing());
        // The server's count is back to zero, so the cancellation reached it.
        assertEquals(0, server.state().activeStayCount(server.state().account(AppRun.LOGIN)));
    }

    @Test
    public void aSessionEndedByTheServerLeavesNoLoadingDialogNorClaimsAPayment() {
        AppRun.loggedIn(server);
        openPayScreenFromHome();
        Spinner vehicles = pay.findViewById(R.id.vehicleSpinner);
        AppRun.waitUntil(() -> vehicles.getCount() == 3);
        vehicles.setSelection(1, false);
        Fragment summary = continueWithFirstTariff();
        // The rejected token is set after the summary is built, so only the payment step meets it.
        SessionState.sessionToken = "ended"; // the server no longer knows the session
        summary.getView().findViewById(R.id.pay_with_promise).performClick(); // the default card is asked for
        AppRun.waitUntil(() -> !SessionState.isLoggedIn());
        // No loading dialog may still be showing once the logout has happened.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof LoadingDialog && d.isShowing()));
        AppRun.finishRequests(); // the home screen's reload after the logout, lest it log out again under the deep link

        // Set again because the logout cleared it. The deep link then meets the rejected token as
        // it opens.
        SessionState.sessionToken = "ended";
        openByDeepLink("4101");
        // The pay screen closes itself and shows the logout toast.
        AppRun.waitUntil(pay::isFinishing);
        assertEquals("You have been logged out.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formAsksForATariffAndFlagsAnInvalidRegistration() {
        openPayScreenFromHome();
        EditText vrm = pay.findViewById(R.id.vehicleEditText);
        vrm.setText("CA51XYZ");
        // Continuing without a chosen tariff is refused with a toast.
        pay.findViewById(R.id.button_continue).performClick();
        assertEquals("Please select a duration.", ShadowToast.getTextOfLatestToast());

        View warning = pay.findViewById(R.id.registrationInputWarning);
        // While the registration is valid, the warning stays hidden.
        assertEquals(View.GONE, warning.getVisibility());
        vrm.setText("12345");
        AppRun.waitUntil(() -> warning.getVisibility() == View.VISIBLE); // checked 2 s after the last change
        vrm.setText("AB12 CDE");
        AppRun.waitUntil(() -> warning.getVisibility() == View.GONE);
    }

    @Test
    public void blockedVehicleGetsTheBlockInsteadOfTheSummary() {
        openPayScreenFromHome();
        ((EditText) pay.findViewById(R.id.vehicleEditText)).setText("BLK123");
        chooseFirstTariff();
        pay.findViewById(R.id.button_continue).performClick();
        AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        List<String> texts = AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.equalsIgnoreCase("Vehicle not permitted")));
        // The summary fragment was never added.
        assertNull(pay.getSupportFragmentManager().findFragmentByTag("PAY_STAY_CREATE_CONFIRM"));
    }

    @Test
    public void cardFailingTheLuhnCheckIsRefusedAndADeclinedCardOffersAnother() {
        openPayScreenFromHome();
        ((EditText) pay.findViewById(R.id.vehicleEditText)).setText("CA51XYZ");
        continueWithFirstTariff().getView().findViewById(R.id.pay_with_promise).performClick();
        enterCard("5555000000004449"); // one digit off: fails the Luhn check
        List<String> texts = AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.equalsIgnoreCase("Invalid card number")));

        // This number is expected to be declined, as the dialog checked below shows.
        enterCard("4000000000009151");
        AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ActionDialog);
        Dialog declined = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.texts(declined.getWindow().getDecorView()).contains("The card was declined by its issuer."));
        assertEquals("", SessionState.sessionToken); // no casual account was made
        declined.findViewById(R.id.actionCancelButton).performClick(); // contact: an email to the help desk
        Dialog contact = ShadowDialog.getLatestDialog();
        contact.findViewById(R.id.emailButton).performClick();
        // The email button starts an intent that wraps the email in EXTRA_INTENT, as a chooser
        // does, so the test unwraps it.
        Intent email = shadowOf(pay).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", email.getDataString());
        assertArrayEquals(new String[] {"help@contact.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Back closes the contact dialog, so the declined dialog's buttons can be used again.
        contact.onBackPressed();
        declined.findViewById(R.id.actionOkButton).performClick(); // another card
        enterCard(CARD);
        assertTrue(AppRun.texts(paymentResult().getWindow().getDecorView()).contains("Payment successful"));
        assertEquals(1, server.state().activeStayCount(server.state().accountForToken(SessionState.sessionToken)));
    }

    @Test
    public void theNextTariffOfferLeftWithBackIsNotTaken() {
        // Built on a bare Activity, so the ConfirmDialog is checked on its own, outside the pay
        // screen.
        ConfirmDialog next = ConfirmDialog.create(Robolectric.buildActivity(Activity.class).setup().get(), "No tariff available", "The next tariff starts at 08:00.");
        next.show();
        next.onBackPressed();
        assertFalse(next.isShowing());
        // Leaving with Back must not count as confirming the offer.
        assertFalse(next.confirmed);
    }

    // ---------------------------------------------------------------- the user's steps

    /** Logged in, the deep link to charger EVA1 paid on account; the connection drops: a poll fails and the dialog offers to check again. */
    private StayPaymentDialog payAtChargerUntilAPollFails() throws InterruptedException {
        AppRun.loggedIn(server);
        // The query carries location 4103 and, after &m=, the charger code.
        openByDeepLink("4103&m=EVA1");
        Spinner vehicles = pay.findViewById(R.id.vehicleSpinner);
        AppRun.waitUntil(() -> vehicles.getCount() == 3);
        vehicles.setSelection(1, false);
        continueWithFirstTariff().getView().findViewById(R.id.pay_with_promise).performClick();
        StayPaymentDialog result = paymentResult();
        // Port 1 on the loopback address refuses connections, so the next status poll fails. The
        // server's url is put back once the dialog shows Check again.
        System.setProperty("obratra.api.url", "http://127.0.0.1:1/");
        pollUntil(result, "Check again");
        System.setProperty("obratra.api.url", server.url());
        return result;
    }

    /** The map screen's first row (Market Street, 4101, the nearest) → its details → the start-stay button. */
    private void openPayScreenFromHome() {
        // Placing the device at the default location makes the first map row the nearest location.
        AppRun.placeDevice(LocationHelper.DEFAULT_LOCATION.latitude, LocationHelper.DEFAULT_LOCATION.longitude);
        homeScreen = Robolectric.buildActivity(HomeActivity.class).setup();
        home = homeScreen.get();
        AppRun.startStayFromFirstRow(home);
        // The started intent is kept so backHome can hand the pay screen's result back with it.
        payIntent = shadowOf(home).getNextStartedActivity();
        homeScreen.pause().stop(); // under the pay screen, as on a device
        startPayScreen(payIntent);
    }

    /** The pay screen has finished: the map screen comes back and gets its result. */
    private void backHome() {
        assertTrue(pay.isFinishing());
        // Restart, then receiveResult, then resume: the order a device follows when an activity
        // returns to the front with a result.
        homeScreen.restart();
        shadowOf(home).receiveResult(payIntent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        homeScreen.resume();
    }

    private void openByDeepLink(String query) {
        AppRun.placeDevice(LocationHelper.DEFAULT_LOCATION.latitude, LocationHelper.DEFAULT_LOCATION.longitude);
        // Both entry routes go through startPayScreen.
        startPayScreen(new Intent(Intent.ACTION_VIEW, Uri.parse("https://link.parking.example/park?l=" + query)));
    }

    private void startPayScreen(Intent intent) {
        pay = Robolectric.buildActivity(PayStayCreateActivity.class, intent).setup().get();
        // The screen counts as ready once it finishes, starts another activity (the location
        // search for an unknown code), or has its duration spinner filled.
        AppRun.waitUntil(() -> pay.isFinishing() || shadowOf(pay).peekNextStartedActivity() != null
                || (pay.findViewById(R.id.duration_spinner) != null && ((Spinner) pay.findViewById(R.id.duration_spinner)).getAdapter() != null));
    }

    private void chooseFirstTariff() {
        ((Spinner) pay.findViewById(R.id.duration_spinner)).setSelection(1);
        AppRun.waitUntil(() -> pay.getTariffEndDateAndPrice() != null); // the price for the vehicle and tariff
    }

    /** The first tariff, Continue: the summary. */
    private Fragment continueWithFirstTariff() {
        chooseFirstTariff();
        pay.findViewById(R.id.button_continue).performClick();
        return shown("PAY_STAY_CREATE_CONFIRM");
    }

    private void enterCard(String number) {
        View form = shown("PAY_STAY_CREATE_CONFIRM_PAYMENT").getView();
        ((EditText) form.findViewById(R.id.edit_card_number)).setText(number);
        ((Spinner) form.findViewById(R.id.spinner_month)).setSelection(12, false);
        ((Spinner) form.findViewById(R.id.spinner_year)).setSelection(2, false);
        ((EditText) form.findViewById(R.id.edit_cvv)).setText("123");
        form.findViewById(R.id.obratra_pay_btn).performClick();
    }

    private Fragment shown(String tag) {
        // Waits for both the fragment and its view, because a fragment can be found by tag before
        // its view exists.
        AppRun.waitUntil(() -> {
            Fragment f = pay.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null;
        });
        return pay.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private StayPaymentDialog paymentResult() {
        // Other dialogs can come first, so the test waits until the latest dialog is the result
        // dialog.
        AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof StayPaymentDialog);
        return (StayPaymentDialog) ShadowDialog.getLatestDialog();
    }

    /** Lets the dialog's polls (6 s apart) run until it shows the text. */
    private static void pollUntil(Dialog dialog, String shows) throws InterruptedException {
        // At most 200 rounds, each moving the main looper on one second, which allows about 33
        // polls at 6 s apart. The short real sleep lets background requests finish between rounds.
        for (int i = 0; i < 200 && !AppRun.texts(dialog.getWindow().getDecorView()).contains(shows); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        // If the text never appeared, the test fails with that text as its message.
        assertTrue(shows, AppRun.texts(dialog.getWindow().getDecorView()).contains(shows));
    }

    /** How often the stand-in was asked for the status of the account's charging session. */
    private int evPolls() throws ReflectiveOperationException {
        // Walks the server account's private stays list and returns the poll count of the first
        // stay that holds a charging session, or 0 if none does.
        for (Object stay : (List<?>) hidden(server.state().account(AppRun.LOGIN), "stays")) {
            Object ev = hidden(stay, "ev");
            if (ev != null) return (int) hidden(ev, "polls");
        }
        return 0;
    }

    private static Object hidden(Object in, String name) throws ReflectiveOperationException {
        // getDeclaredField only finds fields declared on the object's own class, not inherited
        // ones.
        Field field = in.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(in);
    }

    /** The value of the first HTML attribute after the marker, e.g. {@code id="cres" value}. */
    private static String field(String html, String marker) {
        // The marker is matched literally, followed by ="..." and the group stops at the next
        // quote. For example, marker id="cres" value applied to id="cres" value="abc" gives abc.
        Matcher m = Pattern.compile(Pattern.quote(marker) + "=\"([^\"]*)\"").matcher(html);
        assertTrue(marker, m.find());
        return m.group(1);
    }

    private static String post(String url, String form) throws IOException {
        // A plain form POST made outside the app, standing in for the WebView's submission.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The body is sent and the stream closed before the response is read. getInputStream
        // throws for an error status, which fails the test.
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
