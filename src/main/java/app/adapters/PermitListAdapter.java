/*
 * Lists ActivatablePermit entries from a raw List, one row per permit, each inflated through
 * ItemPermitBinding. A row shows the permit type and two formatted counts.
 * PermitViewHolder.bindPermit tints the row when the permit reports itself as running low.
 * AuthorityAdapter builds one of these lists for each authority row.
 */
package app.adapters;

import app.databinding.ItemPermitBinding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obratra.android.R;
import com.obratra.android.objects.ActivatablePermit;

import java.util.List;

public final class PermitListAdapter extends RecyclerView.Adapter {
   private final List permits;

   public PermitListAdapter(List permits) {
      super();
      this.permits = permits;
   }

   @Override
   public int getItemCount() {
      // The count follows the list that the constructor stores as given, so the list must be
      // non-null.
      return this.permits.size();
   }

   public void bindPermit(PermitListAdapter.PermitViewHolder holder, int position) {
      // Elements are cast to ActivatablePermit, so the list may hold nothing else.
      holder.bindPermit((ActivatablePermit)this.permits.get(position));
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      this.bindPermit((PermitListAdapter.PermitViewHolder)holder, position);
   }

   @Override
   public PermitListAdapter.PermitViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      ItemPermitBinding binding = ItemPermitBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
      return new PermitListAdapter.PermitViewHolder(binding);
   }

   public final class PermitViewHolder extends RecyclerView.ViewHolder {
      private final ItemPermitBinding binding;

      public PermitViewHolder(ItemPermitBinding binding) {
         super(binding.getRoot());
         this.binding = binding;
      }

      public final void bindPermit(ActivatablePermit permit) {
         Context context = this.binding.getRoot().getContext();
         this.binding.typeDescriptionText.setText(permit.typeDescription);
         this.binding.availableToUseText.setText(context.getString(R.string.permits_available, permit.availableToUse));
         this.binding.availableToBuyText.setText(context.getString(R.string.permits_buyable, permit.availableToBuy));
         // Only the running-low case changes colours; otherwise the layout's own colours are set
         // back, as the row may have shown a running-low permit before.
         if (permit.isRunningLow()) {
            this.highlightLowAvailability();
         } else {
            this.binding.highlightView.setBackgroundColor(context.getColor(R.color.Action));
            this.binding.availableToUseText.setTextColor(this.binding.availableToBuyText.getTextColors());
         }

      }

      private final void highlightLowAvailability() {
         Context context = this.binding.getRoot().getContext();
         // The same colour resource id that AlertAdapter uses for WARNING alerts is resolved
         // against the row's theme and colours both the highlight bar and the available count.
         int color = context.getResources().getColor(R.color.colorWarning, context.getTheme());
         this.binding.highlightView.setBackgroundColor(color);
         this.binding.availableToUseText.setTextColor(color);
      }
   }
}
