/*
 * Checks under Robolectric that a user is logged out in two cases: after confirming logout from
 * the navigation drawer, and when the server no longer recognises the kept session token. setUp
 * starts a StubServer and logs in against it, and tearDown stops it. assertLoggedOut gathers the
 * end state both paths must reach: no session and no login response, an empty stored login token,
 * the signed-in drawer items hidden, the login item shown, and the location display fragment
 * current.
 */
package com.obratra.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;
import com.obratra.android.R;
import com.obratra.android.fragment.LocationDisplayFragment;

import app.core.Prefs;
import app.core.SessionState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StubServer;
import testing.AppRun;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
        AppRun.loggedIn(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Both logout tests share these checks. The stored token must read back as empty, which is
     * also the lookup default, so a removed entry passes as well.
     */
    private static void assertLoggedOut(HomeActivity home) {
        assertFalse(SessionState.isLoggedIn());
        assertNull(SessionState.loginResponse);
        assertEquals("", Prefs.getStringPreference(home, Prefs.PREFERENCE_LOGIN_TOKEN, ""));
        Menu menu = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        // All four of these items belong to a signed-in user. The loop asserts that each one is
        // hidden.
        for (int id : new int[] {R.id.nav_permits, R.id.nav_payment_history, R.id.nav_account_details, R.id.nav_logout}) {
            assertFalse(menu.findItem(id).isVisible());
        }
        assertTrue(menu.findItem(R.id.nav_login).isVisible());
        assertTrue(ObraTraActivity.getCurrentFragment() instanceof LocationDisplayFragment);
    }

    @Test
    public void logoutFromTheDrawerAfterConfirming() {
        HomeActivity home = AppRun.startHome();
        // Waits for the login response first, so the logout starts from a loaded session and does
        // not race the start-up request.
        AppRun.waitUntil(() -> SessionState.loginResponse != null);
        NavigationView nav = home.findViewById(R.id.nav_view);

        // Fires the drawer's logout item directly. It opens a confirmation dialog instead of
        // logging out at once.
        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.logout_warning), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The session ends only after the positive button is clicked, so the test waits for that
        // before checking.
        AppRun.waitUntil(() -> !SessionState.isLoggedIn());

        assertLoggedOut(home);
        // After logout, the drawer header holds no texts, which prints as an empty list.
        assertEquals("[]", AppRun.texts(nav.getHeaderView(0)).toString());
    }

    @Test
    public void aSessionTheServerHasEndedLogsOutFromAnyScreen() throws Exception {
        HomeActivity home = AppRun.startHome();
        AppRun.waitUntil(() -> SessionState.loginResponse != null);
        // A fresh stand-in knows no session: the kept token is now unknown to the server.
        server.stop();
        // With port 0 the new server takes any free port. Its url then goes into the property the
        // next request is expected to use, so that request reaches a server with no session.
        server = StubServer.start(0);
        System.setProperty("obratra.api.url", server.url());

        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_payment_history, 0);
        AppRun.waitUntil(() -> !SessionState.isLoggedIn());

        assertLoggedOut(home);
    }
}
