/*
 * Lets the user pick a default view from a grid and returns it to the caller as an activity
 * result. onCreate sets the layout and window, then importViews attaches a grid whose column count
 * comes from Dimensions.getDashboardWidth. A tap hands the chosen value back under
 * ARG_DEFAULT_VIEW with RESULT_OK and finishes the activity.
 */
package com.obratra.android.fragment;

import app.adapters.ViewListAdapter;

import app.core.ActivityHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obratra.android.R;
import com.obratra.android.activity.ObraTraActivity;
import com.obratra.android.objects.Dimensions;

public class ViewListActivity extends ObraTraActivity {

    private RecyclerView viewsList = null;
    /**
     * Extra key under which the chosen view is returned in the result intent.
     */
    public static final String ARG_DEFAULT_VIEW = "ARG_DEFAULT_VIEW";

    private void importViews() {
        // Without the grid nothing is attached, so no choice can be returned.
        if (this.viewsList == null) return;

        GridLayoutManager layoutManager = new GridLayoutManager(this, Dimensions.getDashboardWidth(this));
        viewsList.setLayoutManager(layoutManager);
        viewsList.setItemAnimator(new DefaultItemAnimator());
        viewsList.setAdapter(new ViewListAdapter(this, (defaultView) -> {
            Intent intent = new Intent();
            intent.putExtra(ARG_DEFAULT_VIEW, defaultView);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }));
    }

    @Override
    public void onBackPressed() {
        // The back key and the toolbar home button both go through parentOnBackPressed.
        parentOnBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_viewlist);
        ActivityHelper.setupWindow(this);

        // Views List
        this.viewsList = findViewById(R.id.viewsList);
        importViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                parentOnBackPressed();
                break;
        }

        // After the home case the call still reaches the superclass, and its return value is
        // reported.
        return super.onOptionsItemSelected(item);
    }
}
