/*
 * Runs the home screen: a navigation drawer plus one fragment container (R.id.fragment) whose
 * fragment is swapped when a drawer or toolbar menu item is chosen. Login state lives in static
 * SessionState fields. updateLoginState reads it and logout clears it, and both decide which
 * drawer items, header texts and login button are shown. Child screens for registration, forgotten
 * password, account closing and personal details are started through result launchers whose
 * callbacks come back here: a successful registration runs onLoggedIn and a closed account runs
 * logout. The activity also registers itself as the static fragment-change and lock callback, so
 * onFragmentChanged keeps the checked drawer item in step with the shown fragment.
 */
package com.obratra.android.activity;

import callback.ChangeListener;
import callback.RegisterClickedListener;
import callback.FragmentListener;
import callback.NavigationController;
import callback.SimpleCallback;

import app.core.ActivityHelper;
import app.core.FingerprintGate;
import app.core.LoginFlow;
import app.core.Prefs;
import app.core.SessionState;

import app.data.MerchantLoader;
import notifications.StayNotifier;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.navigation.NavigationView;
import com.obratra.android.R;
import com.obratra.android.fragment.AccountDetailsFragment;
import com.obratra.android.fragment.AccountDetailsSettings;
import com.obratra.android.fragment.LocationDisplayFragment;
import com.obratra.android.fragment.LoginFragment;
import com.obratra.android.fragment.PaymentHistoryFragment;
import com.obratra.android.fragment.PermitDisplayFragment;
import com.obratra.android.fragment.ServiceUpdatesFragment;
import com.obratra.android.fragment.SettingsFragment;
import com.obratra.android.fragment.SettingsListFragment;
import com.obratra.android.io.Response.LoginResponse;

import java.util.Arrays;
import java.util.List;

/**
 * Implements several callback interfaces so that fragments and helper classes can drive
 * navigation, login and registration through this one activity.
 */
public class HomeActivity extends ObraTraActivity implements NavigationController, FragmentListener, SimpleCallback, RegisterClickedListener, ChangeListener {
    private androidx.appcompat.widget.Toolbar toolbar;
    /**
     * Stays null when nav_view is absent, because only setupNavigation creates it; onPostCreate
     * skips syncing in that case.
     */
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;

    /**
     * Taken from the toolbar menu in onCreateOptionsMenu, so it is null until that menu is built;
     * every use checks for null.
     */
    private MenuItem topLoginMenuItem = null;
    private ImageView headerImage = null;
    private TextView memberNameView = null;
    private TextView memberNumberView = null;
    private MenuItem loginMenuItem = null;
    private MenuItem permitMenuItem = null;
    private MenuItem paymentHistoryMenuItem = null;
    private MenuItem accountDetailsMenuItem = null;
    private MenuItem logoutMenuItem = null;
    private MenuItem settingsMenuItem = null;
    private MenuItem locationMenuItem = null;
    private MenuItem registerMenuItem = null;
    private Button loginButton = null;

    /**
     * Saved by showForgottenPassword so onLoginResult can reopen login with the same return target
     * and username once the forgotten-password screen reports success.
     */
    private Fragment pendingFragment = null;
    private String pendingUsername = "";
    /**
     * Set by updateLoginState when a refresh is asked for while the activity is not resumed;
     * onResume consumes it.
     */
    private boolean defaultFragmentPending = false;

    /**
     * Launchers are created as field initializers because AndroidX requires
     * registerForActivityResult to be called before the activity reaches STARTED.
     */
    private final ActivityResultLauncher<Intent> forgottenPasswordLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    (ActivityResult result) -> onLoginResult(result));

    private final ActivityResultLauncher<Intent> closeAccountLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    (ActivityResult result) -> onCloseAccountResult(result));

    private final ActivityResultLauncher<Intent> registerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    (ActivityResult result) -> onRegisterResult(result));

    private final ActivityResultLauncher<Intent> personalDetailsLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    (ActivityResult result) -> onPersonalDetailsResult(result));

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * A null member leaves the header untouched. The name is shown only if it is non-null. For the
     * second line, a non-empty memberNumber is shown; an empty one falls back to email (e.g. ""
     * plus "a@b" shows "a@b"); a null memberNumber leaves the line as it was.
     */
    private void showMemberDetails(LoginResponse.Member member) {
        if (member != null) {
            if ((memberNameView != null) && (member.getDisplayName() != null)) {
                memberNameView.setText(member.getDisplayName());
                memberNameView.setVisibility(View.VISIBLE);
            }
            if (memberNumberView != null) {
                if (member.memberNumber != null) {
                    if (!member.memberNumber.equals("")) {
                        memberNumberView.setText(member.memberNumber);
                    } else {
                        if (member.email != null) memberNumberView.setText(member.email);
                    }
                    memberNumberView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Logs out first, so the default fragment is already in place when the toast appears.
     */
    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        logout();
        Toast.makeText(this, R.string.incident_home_default, Toast.LENGTH_LONG).show();
    }

    /**
     * Only RESULT_OK rebuilds LoginFragment, using the fragment and username saved by
     * showForgottenPassword, so the user resumes the login they had started.
     */
    private void onLoginResult(ActivityResult result) {
        if (result != null && result.getResultCode() == RESULT_OK) {
            switchToFragment(LoginFragment.newInstance(this, pendingFragment, pendingUsername));
        }
    }

    /**
     * Any failure during logout is swallowed, so a closed account never crashes the return to this
     * screen.
     */
    private void onCloseAccountResult(ActivityResult result) {
        if (result != null && result.getResultCode() == RESULT_OK) {
            try { logout(); } catch (Exception ignored) { }
        }
    }

    /**
     * A registration that ends with RESULT_OK counts as a login and refreshes the whole login
     * state.
     */
    private void onRegisterResult(ActivityResult result) {
        if (result != null && result.getResultCode() == RESULT_OK) {
            onLoggedIn();
        }
    }

    /**
     * Requires SessionState.loginResponse to be non-null, because memberDetails is read without a
     * check.
     */
    private void onPersonalDetailsResult(ActivityResult result) {
        if (result != null && result.getResultCode() == RESULT_OK) {
            showMemberDetails(SessionState.loginResponse.memberDetails);
        }
    }

    /**
     * Drawer taps go through onOptionsItemSelected, so the drawer and the toolbar share one
     * switch. Returning true marks the item as handled.
     */
    private boolean onNavigationItemSelected(MenuItem menuItem) {
        onOptionsItemSelected(menuItem);
        drawerLayout.closeDrawers();
        return true;
    }

    /**
     * A casual session (logged in, but without a full account) goes straight to registration.
     * Anyone else gets a dialog whose OK button only dismisses it.
     */
    private void onLoginButtonClicked(View v) {
        if (SessionState.isLoggedIn() && !SessionState.hasFullAccount(this)) {
            startRegister();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.login_toast_title);
            builder.setMessage(R.string.login_toast);
            builder.setPositiveButton(R.string.ok, null);
            builder.show();
        }
    }

    private void onInstallClicked(View v) {
        showInstallPrompt();
    }

    private boolean onLogoutMenuClicked(MenuItem menuItem) {
        showLogoutDialog();
        return true;
    }

    private boolean onRegisterMenuClicked(MenuItem menuItem) {
        startRegister();
        return true;
    }

    /**
     * The positive button runs onLogoutConfirmed; a null cancel listener just dismisses the
     * dialog.
     */
    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.logout_dialog_title)
                .setMessage(R.string.logout_warning)
                .setPositiveButton(R.string.logout_text, (dialog, which) -> onLogoutConfirmed(dialog, which))
                .setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Copies the login token into SessionState.sessionToken and persists it, then derives two
     * flags. loggedIn means a full account and casual means a session without one. Example: a
     * casual user sees the login item and payment history, the permits, account and logout items
     * are hidden, and the login button stays visible.
     */
    private void updateLoginState(boolean refresh) {
        if (topLoginMenuItem != null) topLoginMenuItem.setVisible(false);
        LoginResponse.Member member = null;

        // With no loginResponse, member stays null, so showMemberDetails leaves the header as it
        // is.
        if (SessionState.loginResponse != null) {
            member = SessionState.loginResponse.memberDetails;
            SessionState.sessionToken = SessionState.loginResponse.loginToken;
            Prefs.putStringPreference(this, "PREFERENCE_LOGIN_TOKEN", SessionState.loginResponse.loginToken);
        }

        showMemberDetails(member);

        boolean loggedIn = SessionState.isLoggedIn() && SessionState.hasFullAccount(this);
        boolean casual = SessionState.isLoggedIn() && !SessionState.hasFullAccount(this);
        if (loginMenuItem != null) loginMenuItem.setVisible(casual);
        if (permitMenuItem != null) permitMenuItem.setVisible(loggedIn);
        // Payment history uses isLoggedIn alone, so casual sessions see it as well.
        if (paymentHistoryMenuItem != null) paymentHistoryMenuItem.setVisible(SessionState.isLoggedIn());
        if (accountDetailsMenuItem != null) accountDetailsMenuItem.setVisible(loggedIn);
        if (logoutMenuItem != null) logoutMenuItem.setVisible(loggedIn);
        if (loginButton != null) loginButton.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        if (registerMenuItem != null) registerMenuItem.setVisible(false);
        ActivityHelper.onLoginStateChanged(this);
        // Under another screen, the default fragment waits until this one is back, so that a result reaches its fragment first
        if (refresh && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) replaceWithDefaultFragment();
        else if (refresh) defaultFragmentPending = true;
    }

    /**
     * A null item returns early and keeps the previous check. Otherwise exactly one of the six
     * drawer items ends up checked and the rest are unchecked.
     */
    private void setCheckedMenuItem(MenuItem menuItem) {
        if (menuItem == null) return;
        List<MenuItem> menuItems = Arrays.asList(new MenuItem[] { loginMenuItem, locationMenuItem, permitMenuItem, paymentHistoryMenuItem, accountDetailsMenuItem, settingsMenuItem });
        for (MenuItem item : menuItems) {
            item.setChecked(item.equals(menuItem));
        }
    }

    /**
     * Fragments are compared by simple class name, so choosing the screen already shown does
     * nothing, even when its arguments differ (opening login while login is shown, for example).
     * Each real replacement is put on the back stack so Back returns to the previous screen, and
     * it is recorded as the current fragment.
     */
    private void switchToFragment(Fragment fragment) {
        if (fragment != null) {
            boolean doReplace = true;
            if (getCurrentFragment() != null) {
                String oldFragmentName = getCurrentFragment().getClass().getSimpleName();
                String newFragmentName = fragment.getClass().getSimpleName();
                if (oldFragmentName.equals(newFragmentName)) doReplace = false;
            }
            if (doReplace) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
                setCurrentFragment(fragment);
            }
        }
    }

    /**
     * Needs drawerLayout and toolbar to be assigned first, which onCreate does. If nav_view is
     * missing, everything is skipped and the menu fields stay null, which the null checks
     * elsewhere allow for.
     */
    private void setupNavigation() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            ActivityHelper.applyWindowInsets(navigationView, false, false, true, false);
            navigationView.setNavigationItemSelectedListener((MenuItem menuItem) -> onNavigationItemSelected(menuItem));
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
            // The header is the first header view of the navigation view.
            View headerView = navigationView.getHeaderView(0);
            if (headerView != null) {
                memberNameView = headerView.findViewById(R.id.navigation_member_name);
                memberNumberView = headerView.findViewById(R.id.navigation_member_number);
            }
            Menu menu = navigationView.getMenu();
            loginMenuItem = menu.findItem(R.id.nav_login);
            permitMenuItem = menu.findItem(R.id.nav_permits);
            paymentHistoryMenuItem = menu.findItem(R.id.nav_payment_history);
            accountDetailsMenuItem = menu.findItem(R.id.nav_account_details);
            logoutMenuItem = menu.findItem(R.id.nav_logout);
            settingsMenuItem = menu.findItem(R.id.nav_settings);
            locationMenuItem = menu.findItem(R.id.nav_locations);
            registerMenuItem = menu.findItem(R.id.nav_register);
            loginButton = findViewById(R.id.loginButton);
            if (loginButton != null) loginButton.setOnClickListener((View v) -> onLoginButtonClicked(v));
            Button installButton = findViewById(R.id.installButton);
            if (installButton != null) {
                // The install button is shown only in an instant app, but its click listener is
                // attached in every case.
                if (getPackageManager().isInstantApp()) {
                    installButton.setVisibility(View.VISIBLE);
                }
                installButton.setOnClickListener((View v) -> onInstallClicked(v));
            }
            boolean loggedIn = SessionState.isLoggedIn() && SessionState.hasFullAccount(this);
            loginButton.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
            if (logoutMenuItem != null) logoutMenuItem.setOnMenuItemClickListener(menuItem -> onLogoutMenuClicked(menuItem));
            if (registerMenuItem != null) registerMenuItem.setOnMenuItemClickListener(menuItem -> onRegisterMenuClicked(menuItem));
        }
    }

    /**
     * Unlike switchToFragment, this adds no back stack entry and does not compare class names. It
     * commits with commitAllowingStateLoss so it can run from onResume before super and from
     * callbacks after the state has been saved.
     */
    private void replaceWithDefaultFragment() {
        Fragment fragment = getDefaultFragment();
        ObraTraActivity.setCurrentFragment(fragment);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment, fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commitAllowingStateLoss();
    }

    private void startRegister() {
        startRegisterWithMobile("");
    }

    /**
     * An empty number adds no extra, so RegisterActivity starts blank.
     */
    private void startRegisterWithMobile(String mobile) {
        Intent registerIntent = new Intent(this, RegisterActivity.class);
        if (!mobile.isEmpty()) {
            registerIntent.putExtra("ARG_MOBILE_NUMBER", mobile);
        }
        registerLauncher.launch(registerIntent);
    }

    @Override
    public void showLogin() {
        // The current fragment becomes the return target once login finishes.
        switchToFragment(LoginFragment.newInstance(this, getCurrentFragment()));
    }

    @Override
    public void execute() {
        // Account closing runs in its own activity; onCloseAccountResult logs out when it reports
        // success.
        Intent closeAccountIntent = new Intent(this, CloseAccountActivity.class);
        closeAccountLauncher.launch(closeAccountIntent);
    }

    /**
     * Clears the session fields, the persisted token and the casual and biometric flags. It then
     * resets the default view to PayDisplay, clears merchant data and resets the drawer to its
     * logged-out shape. Next it pushes the default fragment onto the back stack and closes the
     * drawer. A failure while cancelling notifications is ignored.
     */
    @Override
    public void logout() {
        SessionState.customerName = "";
        SessionState.customerCode = "";
        SessionState.sessionToken = "";
        SessionState.loginResponse = null;
        Prefs.putStringPreference(this, "PREFERENCE_LOGIN_TOKEN", "");
        Prefs.putBooleanPreference(this, "PREFERENCE_CASUAL_ACCOUNT", false);
        Prefs.putBooleanPreference(this, "PREFERENCE_BIOMETRIC_CHECK", false);
        Prefs.setDefaultView(this, Prefs.DefaultView.PayDisplay);
        MerchantLoader.clearAll(this);
        if (topLoginMenuItem != null) topLoginMenuItem.setVisible(true);
        if (memberNameView != null) {
            memberNameView.setText("");
            memberNameView.setVisibility(View.INVISIBLE);
        }
        if (memberNumberView != null) {
            memberNumberView.setText("");
            memberNumberView.setVisibility(View.INVISIBLE);
        }
        if (headerImage != null) headerImage.setVisibility(View.VISIBLE);
        if (loginMenuItem != null) loginMenuItem.setVisible(true);
        if (permitMenuItem != null) permitMenuItem.setVisible(false);
        if (paymentHistoryMenuItem != null) paymentHistoryMenuItem.setVisible(false);
        if (accountDetailsMenuItem != null) accountDetailsMenuItem.setVisible(false);
        if (logoutMenuItem != null) logoutMenuItem.setVisible(false);
        if (registerMenuItem != null) {
            // Evaluated after loginResponse has been cleared above, so it reflects whatever
            // SessionState reports for the cleared session.
            boolean showRegister = SessionState.isLoggedIn() && !SessionState.hasFullAccount(this);
            registerMenuItem.setVisible(showRegister);
        }
        if (loginButton != null) loginButton.setVisibility(View.VISIBLE);
        Fragment fragment = getDefaultFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment, fragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
        setCurrentFragment(fragment);
        if (drawerLayout != null) drawerLayout.closeDrawers();
        try {
            StayNotifier.cancelAllNotifications(this);
        } catch (Exception ignore) { }
    }

    @Override
    public void returnAfterLogin(Fragment fragment) {
        // A null target falls back to the default fragment; both paths go through the same-class
        // check in switchToFragment.
        if (fragment != null) {
            switchToFragment(fragment);
        } else {
            switchToFragment(getDefaultFragment());
        }
    }

    @Override
    protected Fragment getDefaultFragment() {
        Fragment fragment = super.getDefaultFragment();
        if (fragment instanceof LocationDisplayFragment) {
            ((LocationDisplayFragment) fragment).registerClickedCallback = this;
        }
        return fragment;
    }

    @Override
    public void onLoggedIn() {
        // Passing true also replaces the current screen with the default fragment, either now or
        // on the next resume.
        updateLoginState(true);
    }

    @Override
    public void showChangePassword(Fragment fragment) {
        // Started with a plain startActivity, so no result callback runs in this activity.
        Intent changePasswordIntent = new Intent(this, ChangePasswordActivity.class);
        startActivity(changePasswordIntent);
    }

    @Override
    public void onRegisterClicked(String mobileNumber) {
        startRegisterWithMobile(mobileNumber);
    }

    @Override
    public void onChanged() {
        Intent personalDetailsIntent = new Intent(this, PersonalDetailsActivity.class);
        // onPersonalDetailsResult refreshes the header when this screen returns RESULT_OK.
        personalDetailsLauncher.launch(personalDetailsIntent);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            Fragment fragment = ObraTraActivity.getCurrentFragment();
            if (fragment instanceof LocationDisplayFragment) {
                LocationDisplayFragment mapFragment = (LocationDisplayFragment) fragment;
                boolean handled = mapFragment.onBackClicked();
                if (!handled) super.onBackPressed();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the new configuration to the drawer toggle so its indicator follows the change.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < 33) {
            Prefs.applyLanguage(this);
        } else {
            Prefs.applyLanguageOnce(this);
        }
        AppCompatDelegate.setDefaultNightMode(Prefs.getDefaultTheme(this).getModeValue());
        setContentView(R.layout.activity_home);
        drawerLayout = findViewById(R.id.container);
        ActivityHelper.applyWindowInsets(drawerLayout);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        ObraTraActivity.fragmentChangeCallback = this;
        FingerprintGate.lockCallback = this;
        LoginFlow.checkLogin(this, this);
        TextView textView = findViewById(R.id.versionNumberTextView);
        if (textView != null) textView.setText(String.format("v%s", "4.4.20"));
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            ActivityHelper.applyWindowInsets(toolbar, false, false, false, true);
            setSupportActionBar(toolbar);
        }
        setupNavigation();
        checkUpdate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        topLoginMenuItem = menu.findItem(R.id.action_login);
        if (topLoginMenuItem != null) topLoginMenuItem.setVisible(!SessionState.isLoggedIn());
        ActivityHelper.styleMenu(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment fragment = null;
        switch (item.getItemId()) {
            case R.id.action_login :
                fragment = LoginFragment.newInstance(this, getCurrentFragment());
                break;
            case R.id.action_help :
                showToast("help");
                break;
            case R.id.nav_login :
                fragment = LoginFragment.newInstance(this, getCurrentFragment());
                break;
            case R.id.nav_locations :
                LocationDisplayFragment mapFragment = new LocationDisplayFragment();
                mapFragment.registerClickedCallback = this;
                fragment = mapFragment;
                break;
            case R.id.nav_permits :
                fragment = new PermitDisplayFragment();
                break;
            case R.id.nav_payment_history :
                fragment = new PaymentHistoryFragment();
                break;
            case R.id.nav_account_details :
                AccountDetailsFragment accountDetailsFragment = new AccountDetailsFragment();
                accountDetailsFragment.closeAccountCallback = this;
                accountDetailsFragment.updateDetailsCallback = this;
                accountDetailsFragment.loginCallback = this;
                fragment = accountDetailsFragment;
                break;
            case R.id.nav_settings : {
                fragment = new SettingsFragment();
                break;
            }
            case R.id.nav_service_updates : {
                fragment = new ServiceUpdatesFragment();
                break;
            }
        }
        if (fragment != null) switchToFragment(fragment);
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Before super, which runs the replacement before the old fragments would resume and reload
        if (defaultFragmentPending) {
            defaultFragmentPending = false;
            replaceWithDefaultFragment();
        }
        super.onResume();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle == null) return;
        drawerToggle.syncState();
    }

    @Override
    public void returnAfterPasswordChange(Fragment fragment) {
        updateLoginState(false);
        switchToFragment(fragment != null ? fragment : getDefaultFragment());
    }

    @Override
    public void showForgottenPassword(Fragment fragment, String username) {
        pendingFragment = fragment;
        pendingUsername = username;
        Intent forgottenPasswordIntent = new Intent(this, ForgottenPasswordActivity.class);
        forgottenPasswordIntent.putExtra("username", username);
        forgottenPasswordLauncher.launch(forgottenPasswordIntent);
    }

    @Override
    public void onFragmentChanged(Fragment fragment) {
        MenuItem currentMenuItem;
        if (fragment instanceof AccountDetailsSettings) {
            currentMenuItem = accountDetailsMenuItem;
        } else if (fragment instanceof PaymentHistoryFragment) {
            currentMenuItem = paymentHistoryMenuItem;
        } else if ((fragment instanceof SettingsFragment) || (fragment instanceof SettingsListFragment)) {
            currentMenuItem = settingsMenuItem;
        } else if (fragment instanceof LoginFragment) {
            currentMenuItem = loginMenuItem;
        } else if (fragment instanceof LocationDisplayFragment) {
            currentMenuItem = locationMenuItem;
        } else if (fragment instanceof PermitDisplayFragment) {
            currentMenuItem = permitMenuItem;
        } else {
            currentMenuItem = null;
        }
        setCheckedMenuItem(currentMenuItem);
    }

    @Override
    public void showDefaultScreen() {
        // Uses the back-stack-free replacement, so Back does not return to the screen it replaces.
        replaceWithDefaultFragment();
    }
}
