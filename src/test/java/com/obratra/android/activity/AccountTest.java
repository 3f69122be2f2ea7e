/*
 * Drives the account area of the navigation drawer against a local server, with a user already
 * logged in. The tests cover viewing the default card, editing personal details, replacing the
 * card, changing the password and closing the account. Each sub-screen is started by hand: the
 * test takes the intent the home screen started, builds that activity with Robolectric, acts on
 * it, then passes its result back through receiveResult so the home screen reacts as it would
 * after a real return. Outcomes are checked both on screen and in the server's state.
 */
package com.obratra.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.obratra.android.R;
import com.obratra.android.fragment.LoginFragmentTest;

import app.core.Prefs;
import app.core.SessionState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import server.StubServer;
import testing.AppRun;
import testing.PermitRun;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private StubServer server;
    /**
     * Logged-in home screen that PermitRun prepares against this test's server.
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

    private NavigationView drawer() {
        return home.findViewById(R.id.nav_view);
    }

    /** The drawer's account item; returns the default card's list once it shows the card. */
    private RecyclerView openAccount() {
        // Fires the menu action directly instead of opening the drawer; that is enough to make the
        // home screen show the account view.
        drawer().getMenu().performIdentifierAction(R.id.nav_account_details, 0);
        return card();
    }

    private RecyclerView card() {
        // The card list counts as ready only when its first row holds three texts. Until the
        // server answers, the view may be absent or its row incomplete.
        AppRun.waitUntil(() -> {
            RecyclerView card = home.findViewById(R.id.payment_details_button);
            return card != null && AppRun.rows(card).get(0).size() == 3;
        });
        // Looked up again because a value found inside the lambda cannot be returned from it.
        return home.findViewById(R.id.payment_details_button);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void accountScreenShowsTheCardAndPersonalDetailsRenameTheMember() {
        // The expected card row holds its label, the number masked except for its last four
        // digits, and the change button's text.
        assertEquals(List.of(List.of("Default card", "************1230", "Change")), AppRun.rows(openAccount()));

        home.findViewById(R.id.personal_details_button).performClick();
        // getNextStartedActivityForResult keeps the intent, so the same intent can carry the
        // result back further down.
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        PersonalDetailsActivity details = Robolectric.buildActivity(PersonalDetailsActivity.class, intent).setup().get();
        assertEquals("Sam", ((EditText) details.findViewById(R.id.txtForename)).getText().toString());
        type(details, R.id.txtForename, "Samantha");
        type(details, R.id.txtEmailAddress, "sam.jones@example.com");
        type(details, R.id.txtSurname, "Jones");
        details.findViewById(R.id.btnSaveDetails).performClick();
        // Saving is asynchronous, and the screen finishes only after the save completes.
        AppRun.waitUntil(details::isFinishing);
        // Hands the details screen's result code to the home screen, which updates the drawer
        // header checked next.
        shadowOf(home).receiveResult(intent, shadowOf(details).getResultCode(), null);

        // The header's first text is the full name, built from the new forename and surname.
        assertEquals("Samantha Jones", AppRun.texts(drawer().getHeaderView(0)).get(0));
        // The server now holds the new email for the current session token.
        assertEquals("sam.jones@example.com", server.state().accountForToken(SessionState.sessionToken).email());
    }

    @Test
    public void personalDetailsRefuseAnInvalidEmailOrPhone() {
        openAccount();
        home.findViewById(R.id.personal_details_button).performClick();
        PersonalDetailsActivity details = Robolectric.buildActivity(PersonalDetailsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        type(details, R.id.txtEmailAddress, "sam.example.com");
        details.findViewById(R.id.btnSaveDetails).performClick();
        // An invalid field stops the save with its own error dialog and the screen stays open.
        assertTrue(AppRun.dialogSays(details.getString(R.string.error_invalid_email)));
        type(details, R.id.txtEmailAddress, "sam@example.com");
        type(details, R.id.txtPhoneNumber, "07700");
        details.findViewById(R.id.btnSaveDetails).performClick();
        assertTrue(AppRun.dialogSays(details.getString(R.string.error_invalid_phone)));
        assertFalse(details.isFinishing());

        // Points the API at a closed local port so the next save fails and the update-error dialog
        // has to appear.
        System.setProperty("obratra.api.url", "http://127.0.0.1:1/"); // the server cannot be reached
        type(details, R.id.txtPhoneNumber, "07700900123");
        details.findViewById(R.id.btnSaveDetails).performClick();
        AppRun.waitUntil(() -> AppRun.dialogSays(details.getString(R.string.error_update_member_details)));
        assertFalse(details.isFinishing());
    }

    @Test
    public void aDeclinedCardIsRefusedAndANewCardBecomesTheDefault() {
        openAccount();
        // The change button sits inside the card row, not on the account screen itself.
        AppRun.row(card(), 0).findViewById(R.id.button_changePaymentMethod).performClick();
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        type(payment, R.id.edit_card_number, "4000000000009151");
        type(payment, R.id.edit_cvv, "123");
        ((Spinner) payment.findViewById(R.id.spinner_month)).setSelection(1);
        ((Spinner) payment.findViewById(R.id.spinner_year)).setSelection(3);
        payment.findViewById(R.id.obratra_pay_btn).performClick();
        // Waits for the decline message after the first card is submitted. The dialog's back
        // button closes it so the form can be submitted again.
        AppRun.waitUntil(() -> AppRun.dialogSays("The card was declined by its issuer."));
        ShadowDialog.getLatestDialog().findViewById(R.id.backButton).performClick();

        // Only the number changes; the CVV and the expiry selections from the first attempt stay
        // in place.
        type(payment, R.id.edit_card_number, "5555000000004448");
        payment.findViewById(R.id.obratra_pay_btn).performClick();
        AppRun.waitUntil(() -> AppRun.dialogSays("CARD SAVED"));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_solid_green_positive).performClick();
        assertTrue(payment.isFinishing());
        // Passing on the payment screen's result intent lets the account view reload; the wait
        // then checks the new masked last four digits.
        shadowOf(home).receiveResult(intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        AppRun.waitUntil(() -> AppRun.rows(card()).get(0).get(1).equals("************4448"));
    }

    @Test
    public void changePasswordTicksTheRulesAndTheNewPasswordLogsIn() {
        openAccount();
        // Kept so the test can show that the password change issues a new session token.
        String oldToken = SessionState.sessionToken;
        home.findViewById(R.id.password_change_button).performClick();
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Waits until the rule captions are shown before typing, so the ticks read afterwards come
        // from a fully set-up screen.
        AppRun.waitUntil(() -> AppRun.texts(change.findViewById(R.id.criteria_length)).contains("At least 8 characters"));
        EditText password = change.findViewById(R.id.password_change_input_1);
        password.setText("parking1");
        // parking1 has eight characters, lowercase letters and a digit, but no uppercase letter or
        // symbol. That gives true, false, true, true, false in the order ticks() reads the boxes.
        assertEquals(List.of(true, false, true, true, false), ticks(change));
        assertEquals(View.GONE, change.findViewById(R.id.password_change_tick).getVisibility());
        change.findViewById(R.id.password_change_button).performClick();
        // With rules unmet, pressing change raises no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());

        password.setText("Parking#25");
        ((EditText) change.findViewById(R.id.password_change_input_2)).setText("Parking#25");
        // Parking#25 meets all five rules and the confirmation field matches it, so the second
        // tick becomes visible.
        assertEquals(List.of(true, true, true, true, true), ticks(change));
        assertEquals(View.VISIBLE, change.findViewById(R.id.password_change_tick2).getVisibility());
        change.findViewById(R.id.password_change_button).performClick();
        AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_solid_green_positive).performClick();
        assertTrue(change.isFinishing());

        // The new token is stored in preferences, differs from the old one, and the server maps it
        // to the same login.
        String token = Prefs.getStringPreference(home, Prefs.PREFERENCE_LOGIN_TOKEN, "");
        assertFalse(token.equals(oldToken));
        assertEquals(AppRun.LOGIN, server.state().accountForToken(token).login());

        // Log out, then in again with the new password.
        drawer().getMenu().performIdentifierAction(R.id.nav_logout, 0);
        // Confirms the logout alert; logout completes asynchronously, hence the wait.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitUntil(() -> !SessionState.isLoggedIn());
        drawer().getMenu().performIdentifierAction(R.id.nav_login, 0);
        LoginFragmentTest.submit(home, AppRun.LOGIN, "Parking#25");
        // A set loginResponse marks a finished login; only then does the drawer header show the
        // account's name.
        AppRun.waitUntil(() -> SessionState.loginResponse != null);
        assertEquals("Sam Taylor", AppRun.texts(drawer().getHeaderView(0)).get(0));
    }

    /**
     * Reads the five rule check boxes in a fixed order: length, uppercase, lowercase, number,
     * symbol. The expected lists above follow this order.
     */
    private static List<Boolean> ticks(Activity screen) {
        List<Boolean> out = new java.util.ArrayList<>();
        for (int id : new int[] {R.id.criteria_length, R.id.criteria_uppercase, R.id.criteria_lowercase, R.id.criteria_number, R.id.criteria_symbol}) {
            out.add(((com.obratra.android.util.CustomCheckBox) screen.findViewById(id)).isChecked());
        }
        return out;
    }

    @Test
    public void closingTheAccountLogsOutAndDropsIt() {
        openAccount();
        String token = SessionState.sessionToken;
        home.findViewById(R.id.close_account_button).performClick();
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        CloseAccountActivity close = Robolectric.buildActivity(CloseAccountActivity.class, intent).setup().get();
        // The close screen raises its confirmation as soon as it is set up, so that dialog is the
        // latest one.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppRun.texts(confirm.getWindow().getDecorView()).contains(close.getString(R.string.close_account_message)));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitUntil(close::isFinishing);
        // Feeding the close screen's result to the home screen leads to the logout checked below.
        shadowOf(home).receiveResult(intent, shadowOf(close).getResultCode(), null);

        // After closing, the user is logged out locally, the stored token is emptied and the
        // account item is hidden, and the server knows neither the old token nor the login.
        assertFalse(SessionState.isLoggedIn());
        assertEquals("", Prefs.getStringPreference(home, Prefs.PREFERENCE_LOGIN_TOKEN, ""));
        assertFalse(drawer().getMenu().findItem(R.id.nav_account_details).isVisible());
        assertNull(server.state().accountForToken(token));
        assertNull(server.state().account(AppRun.LOGIN));
    }
}
