/*
 * Renders Alert objects as tappable, colour-coded rows with an optional hide button. bindAlert
 * first checks Alert's set of hidden ids. A hidden alert only gets a visibility change. A shown
 * alert is styled by its type, titled, made clickable to open an AlertDetailDialog and given its hide
 * behaviour. Hiding records the alert id through Alert.cacheHiddenAlert, which makes later binds
 * of that alert take the hidden branch.
 */
package app.adapters;

import app.databinding.ItemAlertBinding;

import app.dialogs.AlertDetailDialog;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obratra.android.R;
import com.obratra.android.objects.Alert;

import java.util.List;

public final class AlertAdapter extends RecyclerView.Adapter {
   private final List alerts;

   public AlertAdapter(List alertList) {
      super();
      this.alerts = alertList;
   }

   @Override
   public int getItemCount() {
      // The count follows the list as passed to the constructor, so the list must be non-null.
      return this.alerts.size();
   }

   public void bindAlert(AlertAdapter.AlertViewHolder holder, int position) {
      // Elements are cast to Alert, so the list may hold nothing else.
      holder.bindAlert((Alert)this.alerts.get(position));
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      this.bindAlert((AlertAdapter.AlertViewHolder)holder, position);
   }

   @Override
   public AlertAdapter.AlertViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      ItemAlertBinding binding = ItemAlertBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
      return new AlertAdapter.AlertViewHolder(binding);
   }

   public final class AlertViewHolder extends RecyclerView.ViewHolder {
      private final ItemAlertBinding binding;

      public AlertViewHolder(ItemAlertBinding binding) {
         super(binding.getRoot());
         this.binding = binding;
      }

      public final void bindAlert(Alert alert) {
         // Hidden alerts skip styling, text and click binding entirely.
         if (Alert.getHiddenAlertIds().contains(alert.alertID)) {
            this.binding.alertLayout.setVisibility(View.GONE);
         } else {
            this.binding.alertLayout.setVisibility(View.VISIBLE);
            // Unknown alert types fall back to INFO
            Alert.AlertType alertType;
            try {
               // valueOf matches the exact constant name, so a type string such as "warning" in
               // lower case also falls back to INFO.
               alertType = Alert.AlertType.valueOf(alert.alertType);
            } catch (IllegalArgumentException e) {
               alertType = Alert.AlertType.INFO;
            }

            this.styleAlert(alertType);
            String messageTitle = alert.messageTitle1;
            this.binding.titleText.setText(messageTitle);
            String messageBody = alert.messageBody;
            String associatedURL = alert.associatedURL;
            // The dialog receives the resolved type, so an unknown type also opens as INFO.
            this.bindInfoClick(alertType, messageTitle, messageBody, associatedURL);
            this.bindHideButton(alert);
         }
      }

      private final void bindInfoClick(Alert.AlertType alertType, String title, String body, String associatedURL) {
         Context context = this.binding.getRoot().getContext();
         // The listener is set only when the row has a context. The title, body, URL and type are
         // captured at bind time.
         if (context != null) {
            this.binding.alertLayout.setOnClickListener(view -> showAlertInfo(context, alertType, title, body, associatedURL, view));
         }

      }

      private static final void showAlertInfo(Context context, Alert.AlertType alertType, String title, String body, String associatedURL, View view) {
         AlertDetailDialog.factory.create(context, alertType, title, body, associatedURL).show();
      }

      private final void bindHideButton(Alert alert) {
         if (!alert.isHideable) {
            this.binding.hideButton.setVisibility(View.GONE);
         } else {
            this.binding.hideButton.setVisibility(View.VISIBLE);
            // Clicking hide changes the layout's visibility at once and records the id, so the
            // alert stays hidden on later binds without waiting for a rebind.
            this.binding.hideButton.setOnClickListener(view -> hideAlert(this, alert, view));
         }

      }

      private static final void hideAlert(AlertAdapter.AlertViewHolder holder, Alert alert, View view) {
         holder.binding.alertLayout.setVisibility(View.GONE);
         Alert.cacheHiddenAlert(alert.alertID);
      }

      // Underlines the "read more" text and colours the alert by its type
      private final void styleAlert(Alert.AlertType alertType) {
         Context context = this.binding.getRoot().getContext();
         if (context != null) {
            String readMore = context.getString(R.string.read_more);
            TextView readMoreView = this.binding.readMoreText;
            SpannableString underlinedText = new SpannableString(readMore);
            // The span covers the whole "read more" string, from index 0 to its length.
            underlinedText.setSpan(new UnderlineSpan(), 0, readMore.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            readMoreView.setText(underlinedText);
            int colorId;
            // DANGER and WARNING each select their own colour resource id; INFO and every other
            // type share the default one.
            switch (alertType) {
               case DANGER:
                  colorId = R.color.colorDanger;
                  break;
               case WARNING:
                  colorId = R.color.colorWarning;
                  break;
               default:
                  colorId = R.color.colorInformation;
                  break;
            }

            int color = ContextCompat.getColor(context, colorId);
            this.binding.alertLayout.setBackgroundColor(color);
         }

      }
   }
}
