/*
 * Shows a merchant list that MerchantLoader fills asynchronously, together with an "all merchants"
 * checkbox that hides the list while it is checked. The selection depends on that box: when it is
 * checked, every loaded merchant counts as selected; otherwise only the ones the adapter reports
 * as checked. Other code reads the choice through the two getters, which return nothing useful
 * until onCreateView has run and the loader has replied.
 */
package com.obratra.android.fragment;

import app.adapters.MerchantListAdapter;
import app.data.MerchantLoader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obratra.android.R;
import com.obratra.android.objects.Merchant;

import java.util.ArrayList;

public class MerchantFragment extends Fragment implements MerchantLoader.MerchantListListener {

    private RecyclerView merchantList = null;
    private MerchantListAdapter merchantListAdapter = null;
    private CheckBox allMerchantsCheckbox = null;
    /**
     * The full array from the loader, null until onMerchantListReady runs.
     */
    private Merchant[] merchants = null;

    public String[] getSelectedMerchantCodes() {
        ArrayList<String> codes = new ArrayList<>();
        Merchant[] selected = getSelectedMerchants();
        // A null selection becomes an empty array; two chosen merchants with codes "A" and "B"
        // give ["A","B"].
        if (selected == null) return new String[0];
        for (Merchant merchant : selected) {
            codes.add(merchant.code);
        }
        return codes.toArray(new String[0]);
    }

    public Merchant[] getSelectedMerchants() {
        if (allMerchantsCheckbox == null) return null;
        // Returns the loader's array itself, which is still null if the data has not arrived.
        if (allMerchantsCheckbox.isChecked()) return merchants;
        if (merchantListAdapter == null) return null;
        ArrayList<Merchant> selectedMerchants = merchantListAdapter.getCheckedMerchants();
        return selectedMerchants.toArray(new Merchant[0]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_merchant, null);
        merchantList = (RecyclerView) view.findViewById(R.id.merchant_list);
        allMerchantsCheckbox = (CheckBox) view.findViewById(R.id.all_merchants);
        if (allMerchantsCheckbox != null) {
            allMerchantsCheckbox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                // Hiding the list does not clear the adapter's checks; they are ignored while the
                // box is checked and count again once it is unchecked.
                if (merchantList != null) merchantList.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            });
        }
        if (merchantList != null) {
            // Data is requested only when the list view exists; the result comes back in
            // onMerchantListReady.
            MerchantLoader.loadData(getContext(), this, MerchantLoader.MerchantDataType.Merchants, null);
        }
        return view;
    }

    @Override
    public void onMerchantListReady(Merchant[] merchants, String merchantListCallback) {
        this.merchants = merchants;
        if (merchantList == null) return;
        // The layout manager turns off vertical scrolling for the list.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        merchantList.setLayoutManager(linearLayoutManager);
        merchantList.setItemAnimator(new DefaultItemAnimator());
        // The adapter is built only on the first callback; later callbacks replace this.merchants
        // but reuse the adapter built from the first array.
        if (merchantListAdapter == null) merchantListAdapter = new MerchantListAdapter(getContext(), merchants);
        merchantList.setAdapter(merchantListAdapter);
    }

}
