/*
 * Tests extending a stay from its card on the home screen, against a local server seeded with the
 * stay. One helper walks from the card's extend button through the extend screen, where the first
 * tariff is picked, to the confirm screen showing its price. A second helper closes the success
 * dialog and passes RESULT_OK back through each screen, innermost first. The intents started along
 * the way are kept in an array so each result reaches the screen that started it. The tests cover
 * paying on account, paying with a card entered only for this extension, and a casual account
 * being asked to register.
 */
package com.obratra.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;


import app.adapters.ActiveItemListAdapter;
import app.core.Prefs;
import app.dialogs.RegisterPromptDialog;
import com.google.gson.JsonObject;
import com.obratra.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import server.State;
import server.StubServer;
import testing.AppRun;
import testing.StayRun;

/** Extending a stay from its card: ExtendStayActivity, ExtendConfirmActivity, PaymentActivity (issue 12). */
@RunWith(RobolectricTestRunner.class)
public class ExtendStayTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
        // Granted so the stay's notification can be posted and read back in the first test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static HomeActivity startAtCard() {
        HomeActivity home = AppRun.startHome();
        // The list is ready once its adapter has become the active-stay adapter holding exactly
        // one item, the seeded stay.
        AppRun.waitUntil(() -> AppRun.locationList(home) != null && AppRun.locationList(home).getAdapter() instanceof ActiveItemListAdapter
                && AppRun.locationList(home).getAdapter().getItemCount() == 1);
        return home;
    }

    private static View card(HomeActivity home) {
        return AppRun.row(AppRun.locationList(home), 0);
    }

    /**
     * Also requires the wanted view inside the dialog, so an older dialog still recorded as the
     * latest is not mistaken for this one.
     */
    private static Dialog shownDialog(int viewId) {
        AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** From the card's extend button to the confirm screen with the first extension tariff (one hour) priced. */
    private static Activity[] extendByOneHour(HomeActivity home, Intent[] started) {
        card(home).findViewById(R.id.extend_button).performClick();
        // started[0] holds the extend intent and started[1] the confirm intent; finishExtension
        // needs both to return results to the right screen.
        started[0] = shadowOf(home).getNextStartedActivity();
        ExtendStayActivity extend = Robolectric.buildActivity(ExtendStayActivity.class, started[0]).setup().get();
        assertEquals("4101", ((TextView) extend.findViewById(R.id.zoneTextView)).getText().toString());
        assertEquals("AB12CDE", ((TextView) extend.findViewById(R.id.regText)).getText().toString());
        Spinner tariffs = extend.findViewById(R.id.tariff);
        AppRun.waitUntil(() -> tariffs.getAdapter() != null);
        assertEquals(5, tariffs.getAdapter().getCount());   // the prompt and the location's four tariffs
        tariffs.setSelection(1);
        // Extends only after the chosen tariff's description has become visible.
        AppRun.waitUntil(() -> extend.findViewById(R.id.zonedesc).getVisibility() == View.VISIBLE);
        extend.findViewById(R.id.btnExtend).performClick();
        started[1] = shadowOf(extend).getNextStartedActivity();
        ExtendConfirmActivity confirm = Robolectric.buildActivity(ExtendConfirmActivity.class, started[1]).setup().get();
        TextView price = confirm.findViewById(R.id.textPriceAfterDiscounts);
        // The price is filled in asynchronously; waiting for non-empty text avoids reading the
        // empty view.
        AppRun.waitUntil(() -> price.getText().length() > 0);
        assertEquals("£1.20", price.getText().toString());
        return new Activity[] {extend, confirm};
    }

    /** The confirm screen's success message, then the results back through the extend screen to the map. */
    private static void finishExtension(HomeActivity home, Intent[] started, Activity[] screens) {
        Dialog done = shownDialog(R.id.button_solid_green_positive);
        done.findViewById(R.id.button_solid_green_positive).performClick();
        assertTrue(screens[1].isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screens[1]).getResultCode());
        // The confirm result reaches the extend screen, which then finishes with RESULT_OK itself;
        // the extend result then reaches the home screen, which reloads the card.
        shadowOf(screens[0]).receiveResult(started[1], Activity.RESULT_OK, null);
        assertTrue(screens[0].isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screens[0]).getResultCode());
        shadowOf(home).receiveResult(started[0], Activity.RESULT_OK, null);
    }

    @Test
    public void extendingOnAccountMovesTheEndOfTheStayOnItsCard() throws Exception {
        JsonObject stay = StayRun.createStay(server, 1001, 11, 101, 0);
        AppRun.loggedIn(server);
        HomeActivity home = startAtCard();
        Intent[] started = new Intent[2];
        Activity[] screens = extendByOneHour(home, started);

        screens[1].findViewById(R.id.btnConfirm).performClick();
        finishExtension(home, started, screens);
        // The card's end text becomes the begin time shifted by 120, as StayRun.shown formats it.
        AppRun.waitUntil(() -> AppRun.texts(card(home)).contains("End: " + StayRun.shown(stay, "DateTimeBeginStay", 120)));
        assertTrue(AppRun.texts(card(home)).contains("Price: £2.40"));
        // The reload updates the stay's notification too.
        Notification notification = shadowOf(home.getSystemService(NotificationManager.class)).getNotification(stay.get("StayID").getAsInt());
        // The notification title reuses the card's end time with its " - " separator turned into a
        // space.
        assertEquals("Expires " + StayRun.shown(stay, "DateTimeBeginStay", 120).replace(" - ", " "), shadowOf(notification).getContentTitle());
    }

    @Test
    public void withoutADefaultCardTheExtensionIsPaidWithACardEnteredForItAndNotSaved() throws Exception {
        JsonObject stay = StayRun.createStay(server, 1001, 11, 101, 0);
        State.Account account = server.state().account(AppRun.LOGIN);
        // Clears the account's private card field by reflection, so the server reports no default
        // card and confirming leads to the payment screen.
        Field card = State.Account.class.getDeclaredField("card");
        card.setAccessible(true);
        card.set(account, null);
        AppRun.loggedIn(server);
        HomeActivity home = startAtCard();
        Intent[] started = new Intent[2];
        Activity[] screens = extendByOneHour(home, started);
        Activity confirm = screens[1];

        confirm.findViewById(R.id.btnConfirm).performClick();
        // The confirm screen starts payment only after it learns there is no card, so the test
        // waits for a started activity.
        AppRun.waitUntil(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        Intent paymentIntent = shadowOf(confirm).getNextStartedActivity();
        // The extra defaults to true when absent, so reading false proves the caller asked for the
        // entered card not to be saved.
        assertFalse(paymentIntent.getBooleanExtra(PaymentActivity.EXTRA_SAVE_INPUT, true));
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, paymentIntent).setup().get();
        ((EditText) payment.findViewById(R.id.edit_card_number)).setText("5555000000004448");
        ((EditText) payment.findViewById(R.id.edit_cvv)).setText("123");
        ((Spinner) payment.findViewById(R.id.spinner_month)).setSelection(1);   // January (0 is the empty choice)
        ((Spinner) payment.findViewById(R.id.spinner_year)).setSelection(3);    // two years ahead
        payment.findViewById(R.id.obratra_pay_btn).performClick();
        // The result code is set straight after the click, and the card details go to the confirm
        // screen in the result intent.
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        shadowOf(confirm).receiveResult(paymentIntent, Activity.RESULT_OK, shadowOf(payment).getResultIntent());

        // Sent with the extension (the stand-in takes no extension with a payment method but without a card number).
        finishExtension(home, started, screens);
        AppRun.waitUntil(() -> AppRun.texts(card(home)).contains("End: " + StayRun.shown(stay, "DateTimeBeginStay", 120)));
        // The account still has no card afterwards, so the entered card served only this
        // extension.
        assertNull(card.get(account));
    }

    @Test
    public void aCasualAccountIsAskedToRegisterInsteadOfExtending() throws Exception {
        String token = StayRun.createCasualStay(server, 1001, 11, "CD56EFG");
        // Sets up a casual session through preferences alone: the stay's token plus the
        // casual-account flag.
        Prefs.putStringPreference(RuntimeEnvironment.getApplication(), Prefs.PREFERENCE_LOGIN_TOKEN, token);
        Prefs.putBooleanPreference(RuntimeEnvironment.getApplication(), "PREFERENCE_CASUAL_ACCOUNT", true);
        HomeActivity home = startAtCard();

        card(home).findViewById(R.id.extend_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RegisterPromptDialog);
        // The prompt takes the place of the extend screen, so no activity was started.
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
