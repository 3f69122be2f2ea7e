/*
 * Lists the app's languages in a RecyclerView and switches the app language once the user
 * confirms. onCreate applies the stored language, inflates the layout and fills the list. Each row
 * choice comes back through the adapter's callback into onDefaultLanguageUpdate. Picking the
 * language already in use does nothing. Picking another asks for confirmation, then stores it and
 * recreates the activity so that onCreate applies it. The back key and the toolbar home button
 * both go to parentOnBackPressed.
 */
package com.obratra.android.fragment;

import app.adapters.LanguageListAdapter;

import app.core.ActivityHelper;
import app.core.Prefs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obratra.android.R;
import com.obratra.android.activity.ObraTraActivity;

public class LanguageListActivity extends ObraTraActivity
{
    public static final String ARG_DEFAULT_LANGUAGE = "ARG_DEFAULT_LANGUGAGE";

    @Override
    public void onBackPressed()
    {
        parentOnBackPressed();
    }

    public void onDefaultLanguageUpdate(final Prefs.Language language)
    {
        // The choice is compared by reference with the stored language, so re-selecting the
        // current one shows no dialog.
        if(language != Prefs.getLanguage(this))
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle(R.string.languageRestart_heading);
            alert.setMessage(R.string.languageRestart_message);

            alert.setNegativeButton(R.string.message_cancel, null);
            alert.setPositiveButton(R.string.message_ok, (DialogInterface clickedDialog, int result) ->
            {
                // The language is stored only from the positive button, so cancelling or
                // dismissing the dialog leaves the preference unchanged.
                Prefs.setLanguage(this, language);

                // recreate() runs onCreate again, where Prefs.applyLanguage picks up the value
                // just stored.
                recreate();
            });

            alert.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean result = false;

        // Initialise
        int id = item.getItemId();

        // The toolbar home arrow takes the same path as the hardware back key.
        if (id == android.R.id.home)
        {
            parentOnBackPressed();
            result = true;
        }
        else
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onCreate(final Bundle bundle)
    {
        super.onCreate(bundle);

        //Apply any language stuff specific to the application
        Prefs.applyLanguage(this);

        // Open
        setContentView(R.layout.languagelist);

        ActivityHelper.setupWindow(this);

        // Set Fields
        languageList = findViewById(R.id.language_list);

        importLanguages();
    }

    private void importLanguages()
    {
        // If the layout has no list view, the activity stays open with no rows and no way to
        // change language.
        if(languageList == null)
        {
            return;
        }

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        languageList.setLayoutManager(layoutManager);
        languageList.setItemAnimator(new DefaultItemAnimator());

        languageList.setAdapter(new LanguageListAdapter(this, (Prefs.Language selectedLanguage) ->
        {
            onDefaultLanguageUpdate(selectedLanguage);
        }));
    }

    // Variables ////////////////////////////////////////////////////
    private RecyclerView languageList;
}
