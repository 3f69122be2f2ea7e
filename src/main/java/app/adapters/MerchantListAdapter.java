/*
 * Lists merchants as checkboxes with detail text. The checked state lives on each Merchant object
 * rather than in the views, so it survives row recycling, and getCheckedMerchants later collects
 * the ticked ones.
 */
package app.adapters;

import com.obratra.android.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obratra.android.objects.Merchant;

import java.util.ArrayList;

/**
 * This adapter lists merchants, each with a checkbox that marks it as checked.
 */

public class MerchantListAdapter extends RecyclerView.Adapter {
    private String TAG = "ObraTra.MerchantListAdapter";

    private Context context;
    private Merchant[] merchants;

    public class MerchantViewHolder extends RecyclerView.ViewHolder {
        public CheckBox checkBox = null;
        public TextView detailsText = null;

        public MerchantViewHolder(@NonNull View rowView) {
            super(rowView);
            this.checkBox = rowView.findViewById(R.id.chkMerchantName);
            this.detailsText = rowView.findViewById(R.id.txtMerchantDetails);
        }
    }

    public MerchantListAdapter(Context context, Merchant[] merchants) {
        this.context = context;
        this.merchants = merchants;
    }

    @Override @NonNull
    public MerchantListAdapter.MerchantViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_merchant_list_item, viewGroup, false);

        return new MerchantListAdapter.MerchantViewHolder(v);
    }

    /**
     * A null merchants array reads as an empty list.
     */
    @Override public int getItemCount() {
        if (merchants == null) return 0;

        return merchants.length;
    }

    @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates MerchantViewHolder.
        MerchantViewHolder merchantHolder = (MerchantViewHolder)holder;

        bindMerchant(merchantHolder, position);
    }

    /**
     * Returns the checked merchants in array order, or an empty list when none are ticked.
     */
    public ArrayList getCheckedMerchants() {
        ArrayList<Merchant> arrayList = new ArrayList<>();

        for (Merchant m : merchants) {
            if (m.isChecked) {
                arrayList.add(m);
            }
        }

        return arrayList;
    }

    public void bindMerchant(MerchantViewHolder holder, int position) {
        Merchant merchant = this.merchants[position];

        if (holder.checkBox != null) {
            holder.checkBox.setText(merchant.description);

            // The listener is replaced before setChecked runs, because setChecked fires whatever
            // listener is present. A recycled row's old listener would otherwise copy this
            // merchant's state onto the merchant it showed before; with the new listener, the call
            // just writes the same value back.
            holder.checkBox.setOnCheckedChangeListener(
                (v, isChecked) -> {
                merchant.isChecked = isChecked;
            });
            holder.checkBox.setChecked(merchant.isChecked);
        }

        if (holder.detailsText != null) {
            holder.detailsText.setText(merchant.details);
        }
    }
}
