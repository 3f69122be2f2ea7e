/*
 * Puts ChangePasswordFragment into the content view and passes itself as the fragment's
 * NavigationController. Of the controller methods, only returnAfterPasswordChange acts, by
 * finishing the activity.
 */
package com.obratra.android.activity;

import app.core.ActivityHelper;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import callback.NavigationController;

import com.obratra.android.fragment.ChangePasswordFragment;

/**
 * Hosts the change password form and finishes when the form reports it is done.
 */
public class ChangePasswordActivity extends ObraTraActivity implements NavigationController {

    @Override
    public void onBackPressed() {
        parentOnBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Insets go on the content view, because the fragment replaces that view's children.
        ActivityHelper.applyWindowInsets(findViewById(android.R.id.content));
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, ChangePasswordFragment.newInstance(this, null))
                .commit();
    }

    @Override
    public void returnAfterPasswordChange(Fragment fragment) {
        finish();
    }

    /**
     * These do nothing here, so any other navigation the fragment asks for is ignored.
     */
    @Override public void showForgottenPassword(Fragment screen, String username) { }
    @Override public void returnAfterLogin(Fragment screen) { }
    @Override public void showChangePassword(Fragment screen) { }
    @Override public void logout() { }
    @Override public void onLoggedIn() { }
    @Override public void showLogin() { }
    @Override public void showDefaultScreen() { }
}
