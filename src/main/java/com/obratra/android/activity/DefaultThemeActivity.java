/*
 * Builds its only view in code: a vertical RecyclerView filled by ThemeListAdapter. Picking a
 * theme stores it as the default in Prefs, returns RESULT_OK, finishes, and switches AppCompat's
 * night mode to the theme's mode value.
 */
package com.obratra.android.activity;

import app.adapters.ThemeListAdapter;

import app.core.ActivityHelper;
import app.core.Prefs;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lists the themes; the chosen one becomes the default and sets the night mode.
 */
public class DefaultThemeActivity extends ObraTraActivity {

    @Override
    public void onBackPressed() {
        parentOnBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RecyclerView themeList = new RecyclerView(this);
        setContentView(themeList);
        // Insets go on the list itself, because it is the whole content view.
        ActivityHelper.applyWindowInsets(themeList);

        themeList.setLayoutManager(new LinearLayoutManager(this));
        themeList.setItemAnimator(new DefaultItemAnimator());
        themeList.setAdapter(new ThemeListAdapter(this, (Prefs.Theme theme) -> {
            Prefs.setDefaultTheme(this, theme);
            setResult(RESULT_OK);
            finish();
            // finish() does not stop this lambda, so the mode change still runs after the result
            // is set.
            AppCompatDelegate.setDefaultNightMode(theme.getModeValue());
        }));
    }
}
