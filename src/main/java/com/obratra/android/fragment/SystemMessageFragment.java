/*
 * Shows a vertical list of Alert objects that arrive as fragment arguments. The Companion factory
 * packs the array into a Bundle under ALERT_LIST. onCreateView inflates the binding, and
 * setUpRecyclerView reads the list back to build the AlertAdapter. onResume then asks the adapter
 * to redraw every row.
 */
package com.obratra.android.fragment;

import androidx.core.os.BundleCompat;

import app.adapters.AlertAdapter;

import databinding.SystemMessageBinding;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obratra.android.objects.Alert;

import kotlin.collections.ArraysKt;

import java.util.ArrayList;

public final class SystemMessageFragment extends Fragment {
    private SystemMessageBinding binding;
    private AlertAdapter adapter;

    /**
     * Bundle key shared by the factory, which writes the list, and setUpRecyclerView, which reads
     * it.
     */
    private static final String ALERT_LIST = "alert_list";

    private final void setUpRecyclerView() {
        ArrayList alertList;

        Bundle bundle = this.getArguments();
        // If there are no arguments or no list under the key, the RecyclerView gets no adapter and
        // adapter stays null, which onResume checks for.
        if (bundle == null || (alertList = BundleCompat.getParcelableArrayList(bundle, ALERT_LIST, Alert.class)) == null) {
            return;
        }

        this.adapter = new AlertAdapter(alertList);
        RecyclerView recyclerView = this.binding.recyclerView;
        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The binding must exist before setUpRecyclerView runs, because that method reads
        // binding.recyclerView.
        binding = SystemMessageBinding.inflate(getLayoutInflater());
        setUpRecyclerView();

        return binding.getRoot();
    }

    @Override
    @SuppressLint("NotifyDataSetChanged")
    public void onResume() {
        super.onResume();

        if (adapter != null) {
            // Rebinds all rows on each resume; when no adapter was built, this step is skipped.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Static entry that delegates to the Companion instance, so callers can use either form.
     */
    public static final SystemMessageFragment newInstance(Alert[] alerts) {
        return Companion.newInstance(alerts);
    }

    static public final class Companion {

        private Companion() {
        }

        public final SystemMessageFragment newInstance(Alert[] alerts) {
            Bundle bundle = new Bundle();
            // The array becomes an ArrayList for the Bundle. An empty array gives an empty list
            // rather than a missing key, so the adapter is built with zero rows.
            bundle.putParcelableArrayList(ALERT_LIST, new ArrayList<>(ArraysKt.toList(alerts)));
            SystemMessageFragment fragment = new SystemMessageFragment();
            fragment.setArguments(bundle);
            return fragment;
        }
    }

    public static final Companion Companion = new Companion();
}
