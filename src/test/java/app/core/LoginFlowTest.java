/*
 * Robolectric tests for the login by stored token at start. With AppRun.loggedIn, the drawer
 * header shows the account's name and number and the logged-in menu items appear. With a token the
 * stub server doesn't know, the app logs out, clears the token, hides logout, and shows a
 * RetryDialog whose button leads to the LoginFragment.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import com.google.android.material.navigation.NavigationView;
import com.obratra.android.R;
import com.obratra.android.activity.HomeActivity;
import com.obratra.android.activity.ObraTraActivity;
import com.obratra.android.fragment.LoginFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.dialogs.RetryDialog;
import server.StubServer;
import testing.AppRun;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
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
    public void startLogsInAgainByTheKeptToken() {
        AppRun.loggedIn(server);
        HomeActivity home = AppRun.startHome();
        NavigationView nav = home.findViewById(R.id.nav_view);
        // The header and menu are checked only after the login response arrives.
        AppRun.waitUntil(() -> SessionState.loginResponse != null);

        // The header's texts are the account's name and phone number.
        assertEquals("[Sam Taylor, 07700900123]", AppRun.texts(nav.getHeaderView(0)).toString());
        assertTrue(nav.getMenu().findItem(R.id.nav_logout).isVisible());
        assertTrue(nav.getMenu().findItem(R.id.nav_account_details).isVisible());
    }

    @Test
    public void aTokenTheServerNoLongerKnowsLogsOutAndOffersTheLoginScreen() {
        // A token the stub server has not issued.
        Prefs.putStringPreference(RuntimeEnvironment.getApplication(), Prefs.PREFERENCE_LOGIN_TOKEN, "0123456789abcdef");
        HomeActivity home = AppRun.startHome();
        // A RetryDialog appears after the server rejects the token.
        AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof RetryDialog);

        assertFalse(SessionState.isLoggedIn());
        // The rejected token is erased from the preferences.
        assertEquals("", Prefs.getStringPreference(home, Prefs.PREFERENCE_LOGIN_TOKEN, ""));
        Menu menu = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        assertFalse(menu.findItem(R.id.nav_logout).isVisible());
        // The retry button leads to the login screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.retryButton).performClick();
        AppRun.waitUntil(() -> ObraTraActivity.getCurrentFragment() instanceof LoginFragment);
    }
}
