/*
 * Robolectric tests of logging in through LoginFragment against a local StubServer that is started
 * and stopped around each test. The submit helper waits until the login fragment is current and
 * its fields exist, then fills them and presses the login button. Tests then assert on the toast,
 * the drawer's header and item visibility, SessionState, and the token kept in Prefs.
 */
package com.obratra.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;
import com.obratra.android.R;
import com.obratra.android.activity.HomeActivity;
import com.obratra.android.activity.ObraTraActivity;

import app.core.Prefs;
import app.core.SessionState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;
import testing.AppRun;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    public static void submit(HomeActivity home, String login, String password) {
        // The wait covers both the fragment switch and the inflation of its fields; without it,
        // findViewById could return null.
        AppRun.waitUntil(() -> ObraTraActivity.getCurrentFragment() instanceof LoginFragment && home.findViewById(R.id.username) != null);
        ((EditText) home.findViewById(R.id.username)).setText(login);
        ((EditText) home.findViewById(R.id.password)).setText(password);
        home.findViewById(R.id.login).performClick();
    }

    @Test
    public void loginFromTheDrawerShowsTheMemberAndKeepsTheToken() {
        HomeActivity home = AppRun.startHome();
        NavigationView nav = home.findViewById(R.id.nav_view);
        Menu menu = nav.getMenu();
        // Logged out, the permits item is hidden.
        assertFalse(menu.findItem(R.id.nav_permits).isVisible());

        // Opens the login screen the way tapping the drawer item does.
        menu.performIdentifierAction(R.id.nav_login, 0);
        submit(home, AppRun.LOGIN, AppRun.PASSWORD);
        // Success is reached only once a login response is held and the app has moved on to the
        // location screen.
        AppRun.waitUntil(() -> SessionState.loginResponse != null && ObraTraActivity.getCurrentFragment() instanceof LocationDisplayFragment);

        assertEquals(home.getString(R.string.message_login_success), ShadowToast.getTextOfLatestToast());
        // The header shows the account's name and phone number as the server returns them.
        assertEquals("[Sam Taylor, 07700900123]", AppRun.texts(nav.getHeaderView(0)).toString());
        for (int id : new int[] {R.id.nav_permits, R.id.nav_payment_history, R.id.nav_account_details, R.id.nav_logout}) {
            assertTrue(menu.findItem(id).isVisible());
        }
        assertFalse(menu.findItem(R.id.nav_login).isVisible());
        String token = Prefs.getStringPreference(home, Prefs.PREFERENCE_LOGIN_TOKEN, "");
        // The stored token must map back to the same login on the server, showing it was saved
        // after login.
        assertEquals(AppRun.LOGIN, server.state().accountForToken(token).login());
    }

    @Test
    public void wrongPasswordShowsTheServersWordsAndEmptyFieldsTheAppsOwn() {
        HomeActivity home = AppRun.startHome();
        // The action-bar menu is a second way to open the login screen.
        shadowOf(home).clickMenuItem(R.id.action_login);
        submit(home, AppRun.LOGIN, "wrong");
        AppRun.waitUntil(() -> ShadowToast.shownToastCount() > 0);

        assertEquals("The login name or password is not correct.", ShadowToast.getTextOfLatestToast());
        // A failed login clears the password field.
        assertEquals("", ((EditText) home.findViewById(R.id.password)).getText().toString());
        assertFalse(SessionState.isLoggedIn());

        // The blank-field toast is asserted with no wait, so this check happens in the app before
        // any request.
        submit(home, "", AppRun.PASSWORD);
        assertEquals(home.getString(R.string.login_blank_fields), ShadowToast.getTextOfLatestToast());
        // After the blank-field error the app stays on the login screen.
        assertTrue(ObraTraActivity.getCurrentFragment() instanceof LoginFragment);
    }
}
