/*
 * Checks under Robolectric that each setting chosen on the settings page, reached from the drawer,
 * changes what the app does next. The settings covered are the default start view, the dark theme
 * both logged in and logged out, the app language, and the reminder and previous-vehicle switches
 * as seen on the pay screen. Each test starts a fresh local server and stores a login token for
 * its account, so a home start logs in by token. A picker screen is driven by taking the intent
 * the home activity started, building that activity from it, tapping a row and, where needed,
 * handing its result back. Night mode and app locales are AppCompat statics, so they are reset
 * after each test.
 */
package com.obratra.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.os.LocaleListCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.obratra.android.R;
import com.obratra.android.activity.DefaultThemeActivity;
import com.obratra.android.activity.HomeActivity;
import com.obratra.android.activity.PayStayCreateActivity;

import app.core.Prefs;
import app.core.SessionState;
import callback.SettingsHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StubServer;
import testing.AppRun;

/** Settings (issue 15): each setting chosen from the drawer's settings screen changes what the app then does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private StubServer server;
    /**
     * Reassigned by openSettings and by some tests. The helpers read it, so it must hold the
     * current home activity before showSettings or themeList runs.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
        AppRun.loggedIn(server);
    }

    @After
    public void tearDown() {
        server.stop();
        // Night mode and application locales are process-wide in AppCompatDelegate, so they are
        // put back to follow-system and empty before the next test.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList());
    }

    @Test
    public void defaultViewChosenOpensAtTheNextStart() {
        openSettings();
        // The button in row 0 of the default view card opens the picker, and its intent is then
        // taken from the shadow's queue.
        tap(home.findViewById(R.id.defaultViewCardView), 0, R.id.buttonDropDown_default_currency);
        Intent pick = shadowOf(home).getNextStartedActivity();
        ViewListActivity views = Robolectric.buildActivity(ViewListActivity.class, pick).setup().get();
        // Tapping row 1 sets the picker's result and finishes it.
        tap(views.findViewById(R.id.viewsList), 1, 0); // Permits
        assertTrue(views.isFinishing());
        // The picker's result code and intent are handed to the home activity here, because the
        // two activities were built separately.
        shadowOf(home).receiveResult(pick, shadowOf(views).getResultCode(), shadowOf(views).getResultIntent());
        AppRun.waitUntil(() -> AppRun.rows(home.findViewById(R.id.defaultViewCardView)).get(0).contains("Permits"));

        HomeActivity next = AppRun.startHome();
        // A second home start reads the saved choice and puts the permit fragment in the main
        // container.
        AppRun.waitUntil(() -> next.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof PermitDisplayFragment);
    }

    @Test
    public void darkThemeChosenTurnsNightModeOn() {
        openSettings();
        // No result is handed back from the theme picker, so the choice must take effect inside
        // the picker itself.
        chooseDarkTheme(themeList());

        assertEquals(Prefs.Theme.Dark, Prefs.getDefaultTheme(home));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        HomeActivity next = AppRun.startHome();
        // An activity started afterwards has night mode in its resource configuration.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, next.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void darkThemeChosenLoggedOutRecreatesTheScreen() {
        Prefs.putStringPreference(RuntimeEnvironment.getApplication(), Prefs.PREFERENCE_LOGIN_TOKEN, ""); // logged out
        // Built without AppRun.startHome, so no device position is placed. The controller is kept
        // so the test can drive the activity's lifecycle.
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
        home = screen.get();
        showSettings();
        Intent pick = themeList();
        screen.pause().stop(); // under the theme list
        chooseDarkTheme(pick);
        screen.restart().resume(); // back, the screen is re-created in the dark theme
        // Recreation destroys the first instance. Waiting for that shows the theme change rebuilt
        // the open screen instead of waiting for the next start.
        AppRun.waitUntil(home::isDestroyed);
        // After recreation, the controller's activity has the night UI mode.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, screen.get().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void languageChosenIsAppliedAndTheTextsChange() {
        openSettings();
        // The English text is checked first so the change can be seen afterwards.
        assertTrue(AppRun.texts(home.findViewById(R.id.fragment)).contains("Pay for parking"));
        // Android 13+ hides the language row (the system's per-app language): its button's call to the settings screen.
        ((SettingsHost) home.getSupportFragmentManager().findFragmentById(R.id.fragment)).setContents(SettingsHost.SettingsPage.DefaultLanguage);
        // setContents opens the language list, whose intent is taken here.
        Intent pick = shadowOf(home).getNextStartedActivity();
        LanguageListActivity languages = Robolectric.buildActivity(LanguageListActivity.class, pick).setup().get();
        // The list's rows follow the Prefs.Language order, so German's ordinal picks its row. The
        // confirm dialog's positive button then applies the choice.
        tap(languages.findViewById(R.id.language_list), Prefs.Language.German.ordinal(), R.id.textView_languageItem);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AppRun.waitUntil(() -> Prefs.getLanguage(home) == Prefs.Language.German);
        // The choice is applied through AppCompat's per-app locales as the language tag de.
        assertEquals("de", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        // The system then restarts the app's screens in German (Robolectric leaves the configuration: the test sets it).
        RuntimeEnvironment.setQualifiers("de");
        // openSettings starts a new home activity, now under the de qualifier.
        openSettings();
        assertTrue(AppRun.texts(home.findViewById(R.id.fragment)).contains("Parken bezahlen"));
    }

    @Test
    public void reminderAndPreviousVehicleSwitchesPresetThePayScreen() {
        Prefs.putStringPreference(RuntimeEnvironment.getApplication(), "PREFERENCE_PREVIOUS_VEHICLE_REG", "XY34FGH"); // as the last payment left it
        home = AppRun.startHome();
        // Waits for this start's token login to end before opening the pay screen.
        AppRun.waitUntil(() -> SessionState.loginResponse != null);
        PayStayCreateActivity pay = openPayScreen();
        // Out of the box the reminder is off and previous vehicle is on, so the spinner moves to
        // the stored registration.
        assertFalse(((SwitchCompat) pay.findViewById(R.id.reminderSwitch)).isChecked());
        AppRun.waitUntil(() -> ((Spinner) pay.findViewById(R.id.vehicleSpinner)).getSelectedItemPosition() == 2); // XY34FGH

        showSettings();
        ((CompoundButton) home.findViewById(R.id.reminder_switch)).setChecked(true);
        ((CompoundButton) home.findViewById(R.id.swtPreviousVehicle)).setChecked(false);
        // The switches take effect without leaving settings, and a new pay screen reads them.
        PayStayCreateActivity again = openPayScreen();
        assertTrue(((SwitchCompat) again.findViewById(R.id.reminderSwitch)).isChecked());
        Spinner vehicles = again.findViewById(R.id.vehicleSpinner);
        // The vehicle list still has three entries, but with previous vehicle off the selection
        // stays at the first one.
        AppRun.waitUntil(() -> vehicles.getCount() == 3);
        assertEquals(0, vehicles.getSelectedItemPosition());
    }

    /** Logged in at the start, settings from the drawer. */
    private void openSettings() {
        SessionState.loginResponse = null; // this start's own login is awaited: it refreshes the home's screen when it ends
        home = AppRun.startHome();
        // Waits until this start's token login has set loginResponse, so settings open on a
        // logged-in home.
        AppRun.waitUntil(() -> SessionState.loginResponse != null);
        showSettings();
    }

    private void showSettings() {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // The default view card exists only once the settings fragment's view has been created.
        AppRun.waitUntil(() -> home.findViewById(R.id.defaultViewCardView) != null);
    }

    /** The settings' theme row: the theme list that it opens. */
    private Intent themeList() {
        tap(home.findViewById(R.id.obratraThemeSettingRecycler), 0, R.id.language_button);
        Intent pick = shadowOf(home).getNextStartedActivity();
        // Fails at once if the tap started anything other than the theme picker.
        assertEquals(DefaultThemeActivity.class.getName(), pick.getComponent().getClassName());
        return pick;
    }

    private static void chooseDarkTheme(Intent themeList) {
        DefaultThemeActivity themes = Robolectric.buildActivity(DefaultThemeActivity.class, themeList).setup().get();
        // The first child of the picker's content view is taken as its list. Position 2 is dark,
        // and tapping the row itself finishes the picker.
        tap(((ViewGroup) themes.findViewById(android.R.id.content)).getChildAt(0), 2, 0); // Dark
        assertTrue(themes.isFinishing());
    }

    /** The pay screen of Market Street (4101) by its deep link, once it has its vehicles and tariffs. */
    private static PayStayCreateActivity openPayScreen() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://link.parking.example/park?l=4101"));
        PayStayCreateActivity pay = Robolectric.buildActivity(PayStayCreateActivity.class, link).setup().get();
        // The screen is ready once the duration spinner has an adapter and the vehicle spinner has
        // three entries.
        AppRun.waitUntil(() -> pay.findViewById(R.id.duration_spinner) != null
                && ((Spinner) pay.findViewById(R.id.duration_spinner)).getAdapter() != null
                && ((Spinner) pay.findViewById(R.id.vehicleSpinner)).getCount() == 3);
        return pay;
    }

    /** Binds a row of a list and taps it (or its view with the id). */
    private static void tap(View list, int position, int viewId) {
        // AppRun.row creates and binds a fresh holder outside the list's layout, so its click
        // listeners are set even if the row is not on screen. A viewId of 0 taps the row itself.
        View row = AppRun.row((RecyclerView) list, position);
        (viewId == 0 ? row : row.findViewById(viewId)).performClick();
    }
}
