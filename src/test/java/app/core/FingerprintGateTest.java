/*
 * Robolectric tests of the fingerprint lock that appears when a logged-in user with biometrics on
 * returns after more than five seconds away. setUp fakes a secure lock screen with one enrolled
 * fingerprint and stores a login. lockAfterAWhileAway switches biometrics on in settings, stops
 * the home activity, and shifts FingerprintGate's private static lastResume back six seconds by
 * reflection. It then resumes the home activity and builds the SplashActivity it launched. The
 * tests let the fake sensor succeed or fail and check the session afterwards.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.CompoundButton;

import com.google.android.material.navigation.NavigationView;
import com.obratra.android.R;
import com.obratra.android.activity.HomeActivity;
import com.obratra.android.activity.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import server.StubServer;
import testing.AppRun;

@RunWith(RobolectricTestRunner.class)
public class FingerprintGateTest {
    private StubServer server;
    private FingerprintManager fingerprints;
    /**
     * Kept in a field so the reject test can still inspect its drawer after the splash finishes.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
        // The device: a secured lock screen and one enrolled fingerprint.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        // The shadow can only be extracted after the manager is fetched, so fingerprintShadow
        // depends on this assignment.
        fingerprints = app.getSystemService(FingerprintManager.class);
        fingerprintShadow().setIsHardwareDetected(true);
        fingerprintShadow().setDefaultFingerprints(1);
        AppRun.loggedIn(server);
    }

    /**
     * ShadowFingerprintManager decides what the fake sensor reports.
     */
    private ShadowFingerprintManager fingerprintShadow() {
        return Shadow.extract(fingerprints);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Logged in, biometrics switched on in the settings, away for more than 5 s and back: the lock screen. */
    private SplashActivity lockAfterAWhileAway() throws Exception {
        // The device is placed at LocationHelper's default location before the home activity
        // starts.
        AppRun.placeDevice(LocationHelper.DEFAULT_LOCATION.latitude, LocationHelper.DEFAULT_LOCATION.longitude);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        // Waits for the login response before opening settings.
        AppRun.waitUntil(() -> SessionState.loginResponse != null);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // The switch exists only once the settings screen is shown.
        AppRun.waitUntil(() -> home.findViewById(R.id.switchBiometrics) != null);
        ((CompoundButton) home.findViewById(R.id.switchBiometrics)).setChecked(true);

        // Pausing and stopping the activity marks the moment the user leaves.
        controller.pause().stop();
        // FingerprintGate times the absence by the wall clock (new Date()), which Robolectric's clock does not move.
        Field away = FingerprintGate.class.getDeclaredField("lastResume");
        away.setAccessible(true);
        // lastResume is static, hence get(null); taking 6000 ms off it makes the absence longer
        // than 5 seconds.
        away.set(null, new Date(((Date) away.get(null)).getTime() - 6000));
        controller.restart().start().resume();

        // The lock is the next activity the home activity started.
        Intent lock = shadowOf(home).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), lock.getComponent().getClassName());
        // Building the splash from that intent hands it the launcher's extras.
        return Robolectric.buildActivity(SplashActivity.class, lock).setup().get();
    }

    @Test
    public void aRecognisedFingerprintLetsTheUserIn() throws Exception {
        SplashActivity splash = lockAfterAWhileAway();

        fingerprintShadow().authenticationSucceeds();
        // Idles the main looper in 500 ms steps, up to 20 times (10 seconds), until the splash
        // finishes.
        for (int i = 0; i < 20 && !splash.isFinishing(); i++) ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        assertTrue(splash.isFinishing());
        assertTrue(SessionState.isLoggedIn());
    }

    @Test
    public void theRejectButtonLogsOut() throws Exception {
        SplashActivity splash = lockAfterAWhileAway();

        // After a failed match, splash_confirm becomes visible as the reject button.
        fingerprintShadow().authenticationFails();
        View reject = splash.findViewById(R.id.splash_confirm);
        assertEquals(View.VISIBLE, reject.getVisibility());
        reject.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the reject dialog logs out.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitUntil(() -> !SessionState.isLoggedIn());
        assertTrue(splash.isFinishing());

        // The stored token is emptied, biometrics are turned off, and the drawer no longer offers
        // logout.
        assertEquals("", Prefs.getStringPreference(splash, Prefs.PREFERENCE_LOGIN_TOKEN, ""));
        assertFalse(Prefs.isBiometricEnabled(splash));
        assertFalse(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_logout).isVisible());
    }
}
