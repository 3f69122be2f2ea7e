/*
 * Base activity that keeps the on-screen fragment in static state shared by every instance,
 * chooses the fragment that back navigation leads to, and re-creates itself when the default
 * locale or saved theme differs from the one seen at creation. setCurrentFragment records a
 * fragment only once fragmentChangeCallback is set, and onBackPressed reads that record to pick a
 * replacement or fall back to the platform's back handling. On each resume a logged-in user with
 * biometrics enabled is checked, and then locale and theme are compared. When a subclass calls
 * checkUpdate and the result status is 2, a dialog offers to open the app's store listing.
 */
package com.obratra.android.activity;

import app.core.ActivityHelper;
import app.core.FingerprintGate;
import app.core.Prefs;
import app.core.SessionState;
import callback.FragmentListener;
import update.UpdateChecker;
import update.UpdateResult;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obratra.android.R;
import com.obratra.android.fragment.AccountDetailsFragment;
import com.obratra.android.fragment.LocationDisplayFragment;
import com.obratra.android.fragment.LoginFragment;
import com.obratra.android.fragment.PermitDisplayFragment;
import com.obratra.android.fragment.SettingsFragment;

import java.util.Locale;
import androidx.core.app.ActivityCompat;

public class ObraTraActivity extends AppCompatActivity
{
    /**
     * Request code sent with the install prompt, so a returned result can be matched to it.
     */
    public static final int REQUEST_FULL_INSTALL = 1839;
    private static final String debugName = "ObraTraActivity";

    /**
     * Static, so it is shared across instances and subclasses; null means nothing has been
     * recorded yet, and onBackPressed then leaves back handling to the platform.
     */
    private static Fragment currentFragment;
    public static FragmentListener fragmentChangeCallback;
    public static void clearCurrentFragment()
    {
        currentFragment = null;
    }
    public static Fragment getCurrentFragment()
    {
        return currentFragment;
    }
    public static void setCurrentFragment(Fragment fragment)
    {
        // If either the fragment or the listener is null, the call does nothing and the earlier
        // fragment stays recorded, so fragments set before a listener is registered are never
        // tracked.
        if (fragment != null && fragmentChangeCallback != null)
        {
            currentFragment = fragment;
            fragmentChangeCallback.onFragmentChanged(fragment);
        }
    }

    /**
     * Both values are captured in onCreate and compared on each resume, so
     * checkThemeOrLocaleChanged relies on onCreate having run first.
     */
    private Locale startLocale = null;
    private Prefs.Theme startTheme = null;

    private void checkThemeOrLocaleChanged()
    {
        Locale locale = Locale.getDefault();
        // The locale branch returns right after recreate so the activity is not recreated a second
        // time when the theme changed as well.
        if (!startLocale.equals(locale)) // locale changed
        {
            recreate();
            return;
        }
        Prefs.Theme theme = Prefs.getDefaultTheme(this);
        if (!startTheme.equals(theme)) // theme changed
        {
            recreate();
        }
    }

    protected void checkBiometrics()
    {
        if (SessionState.isLoggedIn() && Prefs.isBiometricEnabled(this))
        {
            FingerprintGate.checkLock(this);
        }
    }

    protected void checkUpdate()
    {
        // Runs asynchronously and reacts only to success; a failed request shows nothing.
        UpdateChecker.create(this).requestUpdateInfo().onSuccess(result -> handleUpdateResult(result));
    }

    private void handleUpdateResult(UpdateResult result)
    {
        // Only status 2 prompts the user; every other status is ignored.
        if (result.getStatus() == 2)
            showUpdateDialog();
    }

    private void showUpdateDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_warning_update_title);
        builder.setMessage(R.string.dialog_warning_update_message);
        builder.setPositiveButton(R.string.dialog_warning_update_confirm,
                                  (dialog, which) -> onStoreConfirmed(dialog, which));
        builder.setNegativeButton(R.string.action_cancel, null);

        builder.show();
    }

    private void goToHomeScreen()
    {
        // The home launcher is brought forward, so this task goes to the background instead of
        // finishing.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void onStoreConfirmed(DialogInterface dialog, int which)
    {
        openStoreListing();
    }

    private void openStoreListing()
    {
        try
        {
            // The market: scheme is handled by an installed store app; if no activity can handle
            // it, the same package id is opened as a web page instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("market://details?id=%s", getPackageName()))));
        }
        catch (ActivityNotFoundException e)
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://play.google.com/store/apps/details?id=%s", getPackageName()))));
        }
    }

    /**
     * PayDisplay and any unknown value give the location display. Permit gives the permit display
     * only for a logged-in session; otherwise the preference is reset to PayDisplay, so later
     * calls also pick the location display. The result is never null.
     */
    protected Fragment getDefaultFragment()
    {
        Fragment fragment = null;
        Prefs.DefaultView defaultView = Prefs.getDefaultView(this);
        if (defaultView == Prefs.DefaultView.PayDisplay)
            fragment = new LocationDisplayFragment();
        else if (defaultView == Prefs.DefaultView.Permit)
            if (SessionState.isLoggedIn())
                fragment = new PermitDisplayFragment();
            else
            {
                Prefs.setDefaultView(this, Prefs.DefaultView.PayDisplay);
                fragment = new LocationDisplayFragment();
            }
        else
            fragment = new LocationDisplayFragment();
        return fragment;
    }

    @Override
    public void onBackPressed()
    {
        if (currentFragment == null) // do not consume back while app is still initialising
        {
            super.onBackPressed(); // might drop out of app
            return;
        }

        // Stays true for every listed name; fragment can still be null when the home screen was
        // opened, and then nothing further happens here.
        boolean overridden = true;
        Fragment fragment = null;
        // Cases are matched on the simple class name, so a renamed fragment class quietly falls
        // through to the default branch.
        String className = currentFragment.getClass().getSimpleName();
        switch (className)
        {
            case "LoginFragment":
            case "AccountDetailsSettings":
            case "SettingsFragment":
            case "ServiceUpdatesFragment":
            case "SettingsListFragment":
            case "PaymentHistoryFragment":
                fragment = getDefaultFragment();
                break;
            // Back from the view that is the saved default leaves for the home screen; back from
            // the other view returns to the default one.
            case "PermitDisplayFragment":
                Prefs.DefaultView defaultView = Prefs.getDefaultView(this);
                if (defaultView == Prefs.DefaultView.Permit)
                    goToHomeScreen();
                else
                    fragment = getDefaultFragment();
                break;
            case "LocationDisplayFragment":
                defaultView = Prefs.getDefaultView(this);
                if (defaultView == Prefs.DefaultView.PayDisplay)
                    goToHomeScreen();
                else
                    fragment = getDefaultFragment();
                break;
            case "ForgottenPasswordFragment":
                // Going back from password recovery rebuilds the login screen with the gate's lock
                // callback.
                fragment = LoginFragment.newInstance(FingerprintGate.lockCallback, null);
                break;
            case "LanguageListActivity":
            case "ViewListActivity":
                fragment = new SettingsFragment();
                break;
            case "ChangePasswordFragment":
            case "PaymentCreateFragment":
            case "PayStayCreateFragment":
                fragment = new AccountDetailsFragment();
                break;
            default:
                overridden = false;
                break;
        }
        if (overridden == false)
            super.onBackPressed(); // might drop out of app
        else if (fragment != null)
        {
            // Recorded before the transaction, so the listener is told about the new fragment
            // before it is committed.
            setCurrentFragment(fragment);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment, fragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(null);
            transaction.commit();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ActivityHelper.setupWindow(this);

        startLocale = Locale.getDefault();

        startTheme = Prefs.getDefaultTheme(this);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Set up toolbar
        Toolbar toolbar = findViewById(R.id.mi_permit_toolbar);
        if (toolbar != null) // not every layout has a toolbar
        {
            ActivityHelper.applyWindowInsets(toolbar, false, false, false, true);
            setSupportActionBar(toolbar);
        }
    }

    /**
     * Lets subclasses reach the platform's back handling directly, skipping the fragment routing
     * above.
     */
    protected void parentOnBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Gated on login and the PREFERENCE_BIOMETRIC_CHECK preference, which defaults to false
        // when unset.
        if (SessionState.isLoggedIn() && Prefs.getBooleanPreference(this, "PREFERENCE_BIOMETRIC_CHECK", false))
        {
            FingerprintGate.onStop();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, so returning to the app re-checks biometrics and picks up locale
        // or theme changes made while it was away.
        checkBiometrics();
        checkThemeOrLocaleChanged();
    }

    /**
     * Shows the install app dialog.
     */
    public void showInstallPrompt()
    {
        // The target is limited to one package, and the result comes back under
        // REQUEST_FULL_INSTALL.
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage("com.obratra.android");
        ActivityCompat.startActivityForResult(this, intent, REQUEST_FULL_INSTALL, null);
    }
}
