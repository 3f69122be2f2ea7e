/*
 * Checks that registering from a casual account upgrades that same account on the server.
 * casualAccount first creates a casual pay-stay through ApiClient and stores the returned token
 * and the casual flag, so home starts as a casual user. The test then goes through the login
 * button to RegisterActivity, checks that a too-short number is refused, and registers a valid
 * one. Finally it hands the result back to home and checks the server account, the stored token
 * and the drawer menu.
 */
package com.obratra.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;
import com.obratra.android.R;
import com.obratra.android.io.Response.PayStayCreateResponse;

import app.core.Prefs;
import app.core.SessionState;
import app.data.ApiClient;
import app.dialogs.MessageDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.State;
import server.StubServer;
import testing.AppRun;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A casual pay-stay makes a casual account; the app keeps its token and the casual flag (PayStayCreateActivity). */
    private String casualAccount() {
        Application app = RuntimeEnvironment.getApplication();
        // A one-slot array lets the anonymous callback pass the token out, because inner classes
        // can capture only effectively final locals.
        String[] token = new String[1];
        new ApiClient().createPayStayCasualWithPaymentMethod(app, "{\"LocationID\":1001,\"TariffID\":11,\"Duration\":60,\"StartDay\":-1,\"VRM\":\"CA5 123\","
                + "\"PaymentMethod\":{\"CardNumber\":\"5555000000004448\",\"ValidTo\":\"1239\",\"Cvv\":\"123\"}}", null, new ApiClient.ApiCallback() {
            @Override
            public void receivedResult(String response, ApiClient.ApiResult type) {
                token[0] = PayStayCreateResponse.fromJSONString(response).loginToken;
            }

            @Override
            public void errorHappened(String errorMessage, ApiClient.ApiResult type) {
                // An API error during setup is turned into a test failure.
                throw new AssertionError(errorMessage);
            }
        });
        // The call is asynchronous, so the token slot stays null until receivedResult runs.
        AppRun.waitUntil(() -> token[0] != null);
        // Both preferences are written before home starts, so home finds a stored casual login.
        Prefs.putStringPreference(app, Prefs.PREFERENCE_LOGIN_TOKEN, token[0]);
        Prefs.putBooleanPreference(app, "PREFERENCE_CASUAL_ACCOUNT", true);
        return token[0];
    }

    @Test
    public void registerTurnsTheCasualAccountIntoAFullOne() {
        String token = casualAccount();
        HomeActivity home = AppRun.startHome();
        // The menu is checked only after home's login with the stored token has set loginResponse.
        AppRun.waitUntil(() -> SessionState.loginResponse != null);
        Menu menu = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        // Account details stay hidden while the account is casual.
        assertFalse(menu.findItem(R.id.nav_account_details).isVisible());

        home.findViewById(R.id.loginButton).performClick();
        // Robolectric only records the started intent, so the register screen is built from that
        // intent by hand.
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        EditText phone = register.findViewById(R.id.txtMobileNumber);
        // A four-digit number is refused with the error_phone_number_empty toast.
        phone.setText("0770");
        register.findViewById(R.id.currency_login_button).performClick();
        assertEquals(register.getString(R.string.error_phone_number_empty), ShadowToast.getTextOfLatestToast());

        phone.setText("07700900777");
        register.findViewById(R.id.currency_login_button).performClick();
        AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_solid_green_positive).performClick();
        // The success dialog's button finishes the screen with RESULT_OK. Home sees that result
        // only when it is passed in by hand on the next line.
        assertTrue(register.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        shadowOf(home).receiveResult(intent, Activity.RESULT_OK, null);

        // The account is looked up by the original token. It is now full, with the phone number as
        // its login, and the stored token is unchanged.
        State.Account account = server.state().accountForToken(token);
        assertFalse(account.casual());
        assertEquals("07700900777", account.login());
        assertTrue(SessionState.hasFullAccount(home));
        assertEquals(token, Prefs.getStringPreference(home, Prefs.PREFERENCE_LOGIN_TOKEN, ""));
        assertTrue(menu.findItem(R.id.nav_account_details).isVisible());
        assertTrue(menu.findItem(R.id.nav_logout).isVisible());
    }
}
