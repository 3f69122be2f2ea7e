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

        ActivityHelper.applyWindowInsets(findViewById(android.R.id.content));
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, ChangePasswordFragment.newInstance(this, null))
                .commit();
    }

    @Override
    public void showDialogFragment(Fragment fragment) {
        finish();
    }

    @Override public void showFragmentWithTag(Fragment screen, String tag) { }
    @Override public void addFragment(Fragment screen) { }
    @Override public void replaceFragment(Fragment screen) { }
    @Override public void popBackStack() { }
    @Override public void goBack() { }
    @Override public void clearBackStack() { }
    @Override public void dismissAll() { }
}
