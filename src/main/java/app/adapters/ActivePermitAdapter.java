/*
 * Renders each ActiveItem as a card showing its vehicle, dates, permit type, authority and up to
 * three buttons. bindItem fills the card through small binders. Each binder skips a view that is
 * missing from the layout and sets the view's visibility from the item's fields. The buttons open
 * PermitEditActivity, a VehicleChangeDialog or an ActiveItemDialog. Only dismissing the vehicle
 * dialog reports back, through PermitListener.permitUpdated, so the host can refresh. The items
 * array and the listener are fixed at construction.
 */
package app.adapters;

import app.dialogs.ActiveItemDialog;
import app.dialogs.VehicleChangeDialog;

import callback.PermitListener;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.obratra.android.R;
import com.obratra.android.activity.PermitEditActivity;
import com.obratra.android.objects.ActiveItem;
import com.obratra.android.objects.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivePermitAdapter extends RecyclerView.Adapter
{
    private final Context context;
    private final ActiveItem[] items;
    private final PermitListener listener;
    private final ColorStateList layoutTextColors; // a recycled card's texts get these back

    public ActivePermitAdapter(Context context, ActiveItem[] items, PermitListener listener) {
        this.context = context;
        this.layoutTextColors = new TextView(context).getTextColors();
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ActivePermitViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context permitContext = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(permitContext);

        // Inflate the layout
        View permitView = inflater.inflate(R.layout.item_start_stay_1, parent, false);
        ActivePermitViewHolder viewHolder = new ActivePermitViewHolder(permitView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Relies on onCreateViewHolder always building an ActivePermitViewHolder.
        this.bindItem((ActivePermitViewHolder) holder, position);
    }

    public void bindItem(ActivePermitViewHolder viewHolder, int position)
    {
        ActiveItem item = this.items[position];
        bindVehicleText(viewHolder.vehicleText, item);
        bindVehicleCount(viewHolder.vehicleCountText, item);

        // One formatter per bind, in the app locale, is shared by the start and end binders, so
        // both dates print as day/month/year with a 24-hour time.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", DeviceInfo.getApplicationLocale(this.context));
        bindStayStart(viewHolder.startText, item, sdf);

        // Stays false when the item has no end time, so an open-ended permit is never treated as
        // expired.
        boolean endsInThePast = false;

        if (item.dateTimeEndStay != null)
        {
            endsInThePast = item.dateTimeEndStay.before(new Date());
        }

        // The same flag decides both the past or future wording of the end line and whether the
        // card is highlighted below.
        bindStayEnd(viewHolder.endText, endsInThePast, item, sdf);

        // Highlight permit if expired, else give a recycled card the layout's colours back
        if (endsInThePast)
        {
            highlightExpired(viewHolder.highlightView, viewHolder.startText, viewHolder.endText);
        } else
        {
            clearHighlight(viewHolder.highlightView, viewHolder.startText, viewHolder.endText);
        }

        if (viewHolder.permitTypeText != null)
        {
            viewHolder.permitTypeText.setText(item.permitTypeDescription);
        }

        if (viewHolder.authorityText != null)
        {
            viewHolder.authorityText.setText(item.authorityName);
        }

        // Each button binder sets visibility both ways and captures this row's item in its click
        // listener, so a recycled holder gets listeners for its new item.
        bindEditButton(viewHolder.editButton, item);
        bindInfoButton(viewHolder.infoButton, item);
        bindTicketButton(viewHolder.ticketButton, item);
    }

    @Override
    public int getItemCount() {
        int result = 0;

        // A null array is treated as an empty list.
        if(items != null)
        {
            result = items.length;
        }

        return result;
    }

    private void onInfoClicked(ActiveItem item, View view)
    {
        this.showInfoDialog(item);
    }

    private void onEditClicked(ActiveItem item, View view)
    {
        this.openPermitEditor(item);
    }

    private void onTicketClicked(ActiveItem item, View view)
    {
        this.showTicketDialog(item);
    }

    private void showInfoDialog(ActiveItem item)
    {
        if (item == null) { return; }
        Dialog dialog = VehicleChangeDialog.create(this.context, item);
        dialog.setOnDismissListener((dismissed) -> { onDialogDismissed(dismissed); });
        dialog.show();
    }

    private void openPermitEditor(ActiveItem item)
    {
        if (item == null) { return; }

        // An item that supports an active vehicle but has none set gets a toast instead of the
        // editor. Otherwise the editor receives the whole item under the "permitToEdit" extra.
        if (item.supportsActiveVehicle() && item.activeVehicle.isEmpty())
        {
            Toast.makeText(this.context, R.string.toast_throttled_edit, Toast.LENGTH_SHORT).show();
        } else
        {
            Intent intent = new Intent(this.context, PermitEditActivity.class);
            intent.putExtra("permitToEdit", item);
            context.startActivity(intent);
        }

    }

    private void bindInfoButton(Button infoButton, ActiveItem item)
    {
        if (infoButton == null) {return; }
        // The info button, and with it the vehicle change dialog, appears only for items that
        // support an active vehicle. Closing that dialog leads to onDialogDismissed.
        if (item.supportsActiveVehicle() == false) {
            infoButton.setVisibility(View.GONE);
        } else {
            infoButton.setVisibility(View.VISIBLE);
            infoButton.setOnClickListener((view) -> {
                onInfoClicked(item, view);
            });
        }
    }

    private void bindEditButton(Button editButton, ActiveItem item)
    {
        if(editButton == null) { return; }

        // Editing needs both the canEditVRMs flag and room for at least one vehicle; a
        // maximumVehicles of 0 hides the button even when canEditVRMs is true.
        if (item.canEditVRMs && item.maximumVehicles > 0)
        {
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener((view) -> {
                onEditClicked(item, view);
            });
        } else {
            editButton.setVisibility(View.GONE);
        }
    }

    // Colours the highlight bar and the date texts of an expired permit
    private void highlightExpired(View highlightView, TextView startText, TextView endText)
    {
        if (highlightView != null)
        {
            highlightView.setBackgroundColor(context.getColor(R.color.alert_badge_background_color));
        }

        if (startText != null)
        {
            startText.setTextColor(context.getColor(R.color.alert_badge_background_color));
        }

        if (endText != null)
        {
            endText.setTextColor(context.getColor(R.color.alert_badge_background_color));
        }

    }

    // Sets the highlight bar and the date texts back to the layout's colours
    private void clearHighlight(View highlightView, TextView startText, TextView endText)
    {
        if (highlightView != null) { highlightView.setBackgroundColor(context.getColor(R.color.Action)); }
        if (startText != null) { startText.setTextColor(layoutTextColors); }
        if (endText != null) { endText.setTextColor(layoutTextColors); }
    }

    private void bindStayEnd(TextView endText, Boolean endsInThePast, ActiveItem item, SimpleDateFormat sdf)
    {
        if(endText == null) { return; }

        // With no end time there is no end line at all, whatever the stay details say.
        if (item.dateTimeEndStay == null)
        {
            endText.setVisibility(View.GONE);
        } else
        {
            endText.setVisibility(View.VISIBLE);
            // Non-empty stay details replace the formatted end date entirely. Only when they are
            // empty is the end time formatted and worded as past or future according to
            // endsInThePast.
            String stayItemDetails = item.getStayItemDetailsDescription();

            if (stayItemDetails.isEmpty())
            {
                String endDateString = sdf.format(item.dateTimeEndStay);

                if (endsInThePast)
                {
                    stayItemDetails = this.context.getString(R.string.stay_permit_end_past, endDateString);
                } else
                {
                    stayItemDetails = this.context.getString(R.string.stay_permit_end_future, endDateString);
                }
            }

            endText.setText(stayItemDetails);
        }
    }

    private void bindStayStart(TextView startText, ActiveItem item, SimpleDateFormat sdf)
    {
        if (startText == null) { return ; }

        String stayItemDetails = item.getStayItemDetailsDescription();
        // When stay details exist, bindStayEnd shows them in the end text, so the start line is
        // hidden and the card keeps a single line of timing.
        if (!stayItemDetails.isEmpty())
        {
            startText.setVisibility(View.GONE);
            return;
        }

        if (item.dateTimeBeginStay == null)
        {
            startText.setVisibility(View.GONE);
            return;
        }

        startText.setVisibility(View.VISIBLE);
        // The flag is true when the begin time is already before now, which selects
        // R.string.ticket_started. A begin time still ahead selects R.string.ticket_starts.
        boolean hasStarted = item.dateTimeBeginStay.before(new Date());
        String startDateString = sdf.format(item.dateTimeBeginStay);

        if (hasStarted)
        {
            startText.setText(this.context.getString(R.string.ticket_started, startDateString));
        } else
        {
            startText.setText(this.context.getString(R.string.ticket_starts, startDateString));
        }
    }

    private void bindTicketButton(Button ticketButton, ActiveItem item)
    {
        if (ticketButton == null) { return; }

        // The button needs both a ticket and a template, because its label comes from
        // template.buttonText.
        if (item.hasTicket() && item.template != null)
        {
            ticketButton.setVisibility(View.VISIBLE);
            ticketButton.setText(item.template.buttonText);
            ticketButton.setOnClickListener((view) -> {
                this.onTicketClicked(item, view);
            });
        } else
        {
            ticketButton.setVisibility(View.GONE);
        }
    }

    private void bindVehicleCount(TextView vehicleCountView, ActiveItem item)
    {
        if (vehicleCountView == null) { return; }

        // Counts the vehicles beyond the first, which bindVehicleText shows on its own. Three
        // vehicles give a label of 2; a single vehicle gives 0, which hides the count.
        int vehicleCount = item.vehicles.length - 1;
        String vrmAttachmentType = item.VRMAttachmentType;

        if (vrmAttachmentType == null) { vehicleCountView.setVisibility(View.GONE); return; }

        // FIXEDLISTSELECT items show only their active vehicle, so they never get an extra count.
        if (vrmAttachmentType.equals("FIXEDLISTSELECT") || vehicleCount <= 0)
        {
            vehicleCountView.setVisibility(View.GONE);
        } else
        {
            String vehicleCountLabel = context.getString(R.string.vehicle_count_label, vehicleCount);
            vehicleCountView.setText(vehicleCountLabel);
            vehicleCountView.setVisibility(View.VISIBLE);
        }
    }

    private void bindVehicleText(TextView vehicleTextView, ActiveItem item)
    {
        if (vehicleTextView == null) { return; }

        // A recycled holder may have hidden the text or given it the placeholder colour, so each
        // bind starts from a shown text in the layout's colour.
        vehicleTextView.setVisibility(View.VISIBLE);
        vehicleTextView.setTextColor(layoutTextColors);

        // FIXEDLISTSELECT items show activeVehicle, or a placeholder string in the placeholder
        // colour when it is empty. Other types show the first entry of vehicles and hide the text
        // when there is no entry or it is empty.
        if (item.VRMAttachmentType.equals("FIXEDLISTSELECT"))
        {
            if (item.activeVehicle.isEmpty()) // check if empty vrm
            {
                vehicleTextView.setText(R.string.toast_unconfigured_vrm);
                vehicleTextView.setTextColor(context.getColor(R.color.placeholder_text_color));
            } else
                vehicleTextView.setText(item.activeVehicle);
        } else
        {
            if (item.vehicles != null && item.vehicles.length > 0)
            {
                if (!item.vehicles[0].isEmpty()) { vehicleTextView.setText(item.vehicles[0]); } else { vehicleTextView.setVisibility(View.GONE);}
            } else
            {
                vehicleTextView.setVisibility(View.GONE);
            }
        }
    }

    private void showTicketDialog(ActiveItem item)
    {
        // The ticket dialog gets no dismiss listener, so closing it does not call permitUpdated.
        Dialog dialog = new ActiveItemDialog(this.context, item);
        dialog.show();
    }

    // Tells the listener that the permit may have changed
    private void onDialogDismissed(DialogInterface dialog)
    {
        if(this.listener != null)
        {
            this.listener.permitUpdated();
        }
    }

    /**
     * Looks up every view once per holder. Any id missing from the inflated layout leaves that
     * field null, which is why every binder checks its view first.
     */
    public static class ActivePermitViewHolder extends RecyclerView.ViewHolder
    {
        public TextView vehicleText = null;
        public TextView vehicleCountText = null;
        public TextView startText = null;
        public TextView endText = null;
        public TextView permitTypeText = null;
        public TextView authorityText = null;
        public View highlightView = null;
        public Button infoButton = null;
        public Button editButton = null;
        public Button ticketButton = null;

        public ActivePermitViewHolder(View itemView)
        {
            super(itemView);

            this.vehicleText = itemView.findViewById(R.id.activePermitVrmText);
            this.vehicleCountText = itemView.findViewById(R.id.activePermitVrmCountText);
            this.startText = itemView.findViewById(R.id.activePermitStartDateText);
            this.endText = itemView.findViewById(R.id.activePermitEndDateText);
            this.permitTypeText = itemView.findViewById(R.id.activePermitTypeText);
            this.authorityText = itemView.findViewById(R.id.authorityText);
            this.editButton = itemView.findViewById(R.id.activePermitEditButton);
            this.infoButton = itemView.findViewById(R.id.activePermitInfoButton);
            this.highlightView = itemView.findViewById(R.id.activePermitHighlight);
            this.ticketButton = itemView.findViewById(R.id.activePermitTicketButton);
        }
    }
}
