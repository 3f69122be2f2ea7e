/*
 * Follows the forgotten-password path from the login form. The typed login name is carried to the
 * reset screen, an unknown name gets a toast and a known one gets a success dialog. Logging in
 * with the temporary password the server recorded then opens the change-password screen holding
 * its fragment.
 */
package com.obratra.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.obratra.android.R;
import com.obratra.android.fragment.ChangePasswordFragment;
import com.obratra.android.fragment.LoginFragmentTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;
import testing.AppRun;

@RunWith(RobolectricTestRunner.class)
public class ForgottenPasswordActivityTest {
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
    public void forgottenPasswordSendsATemporaryOneThatLeadsToChangePassword() {
        HomeActivity home = AppRun.startHome();
        shadowOf(home).clickMenuItem(R.id.action_login);
        // The login form appears only after the menu click, so the username field is waited for.
        AppRun.waitUntil(() -> home.findViewById(R.id.username) != null);
        ((EditText) home.findViewById(R.id.username)).setText("nobody@example.com");
        home.findViewById(R.id.forgotten).performClick();

        Intent intent = shadowOf(home).getNextStartedActivity();
        ForgottenPasswordActivity forgotten = Robolectric.buildActivity(ForgottenPasswordActivity.class, intent).setup().get();
        EditText username = forgotten.findViewById(R.id.usernameText);
        // The text typed into the login form is passed in the intent and prefills this field.
        assertEquals("nobody@example.com", username.getText().toString());
        forgotten.findViewById(R.id.btnRequestPINReset).performClick();
        AppRun.waitUntil(() -> ShadowToast.shownToastCount() > 0);
        // The toast names the login that was refused.
        assertEquals("No account has the login name nobody@example.com.", ShadowToast.getTextOfLatestToast());

        username.setText(AppRun.LOGIN);
        forgotten.findViewById(R.id.btnRequestPINReset).performClick();
        AppRun.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        // A known login gets an alert whose message is the success string, and its positive button
        // closes the screen.
        assertEquals(forgotten.getString(R.string.ForgottenPasswordScreenSuccessDescription), shadowOf(done).getMessage().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitUntil(forgotten::isFinishing);

        // The temporary password is read from the server's state, where the reset stored it.
        LoginFragmentTest.submit(home, AppRun.LOGIN, server.state().account(AppRun.LOGIN).tempPassword());
        AppRun.waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent change = shadowOf(home).getNextStartedActivity();
        // A login with the temporary password starts ChangePasswordActivity, which puts
        // ChangePasswordFragment in its content view.
        assertEquals(ChangePasswordActivity.class.getName(), change.getComponent().getClassName());
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class, change).setup().get();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ChangePasswordFragment);
    }
}
