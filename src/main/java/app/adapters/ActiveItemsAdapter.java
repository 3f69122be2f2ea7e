/*
 * Shows active permits in a RecyclerView, one row each with vehicle, permit type, authority, start
 * and end times, a text switcher with the expiry description, and details and cancel buttons. A
 * Timer built in the constructor posts notifyDataSetChanged to the UI thread each minute, so
 * onBindViewHolder rebinds every row and applyExpiryColor recolours it as expiry nears;
 * onDetachedFromRecyclerView cancels that Timer. The cancel button runs confirmCancel, then
 * cancelPermit, which sends a change request through ApiClient and reacts to the parsed response.
 * The details button opens ActiveItemDialog.
 */
package app.adapters;

import app.data.ApiClient;
import app.core.FingerprintGate;
import app.dialogs.ActiveItemDialog;

import callback.PermitListener;

import com.obratra.android.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obratra.android.io.Request.PermitChange;
import com.obratra.android.io.Response.StandardResponse;
import com.obratra.android.objects.ActiveItem;
import com.obratra.android.objects.ActiveItemType;
import com.obratra.android.objects.ActiveItems;
import com.obratra.android.objects.DeviceInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ActiveItemsAdapter extends RecyclerView.Adapter {
    /**
     * View type codes, whose values only need to differ. getItemViewType returns TYPE_ITEM for
     * every position, and onCreateViewHolder inflates the header layout only for TYPE_HEADER.
     */
    private final int TYPE_HEADER = 123;
    private final int TYPE_ITEM = 345;

    private Activity activity;
    private PermitListener listener;
    private Context context;
    private ActiveItems activeItems;
    private ActiveItemType itemType;
    private ActiveItem[] items;
    /**
     * One Timer, and so one background thread, per adapter. Once cancelled, a Timer cannot
     * schedule again, so the minute redraw does not restart if this adapter is attached to a list
     * a second time.
     */
    private final Timer timer = new Timer();
    private final ColorStateList layoutTextColors; // a recycled row's expiry texts get these back

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public View headerView;

        public HeaderViewHolder(View rowView) {
            super(rowView);
            this.headerView = rowView.findViewById(R.id.txtActiveItemTitleText);
        }
    }

    public static class ActiveItemViewHolder extends RecyclerView.ViewHolder {
        public TextView vehicleText;
        public TextView permitTypeText;
        public TextView authorityText;
        public TextView startText;
        public TextView endText;
        public TextSwitcher expirySwitcher;
        public Button actionButton;
        public Button cancelButton;
        public View divider;

        public ActiveItemViewHolder(View rowView) {
            super(rowView);

            this.vehicleText = rowView.findViewById(R.id.txtActiveItemVehicle);
            this.permitTypeText = rowView.findViewById(R.id.txtActiveItemType);
            this.authorityText = rowView.findViewById(R.id.txtActiveItemAuthority);
            this.startText = rowView.findViewById(R.id.txtActiveItemStart);
            this.endText = rowView.findViewById(R.id.txtActiveItemEnd);
            this.expirySwitcher = rowView.findViewById(R.id.txtActiveItemExpiry);
            this.actionButton = rowView.findViewById(R.id.btnActiveItemDetails);
            this.cancelButton = rowView.findViewById(R.id.btnActiveItemCancel);
            this.divider = rowView.findViewById(R.id.viw_dialog_action_divider);
        }
    }

    public ActiveItemsAdapter(
        Activity activity,
        ActiveItemType itemType,
        ActiveItem[] items,
        ActiveItems activeItems,
        Context context,
        PermitListener listener
    ) {
        this.activity = activity;
        this.items = items;
        this.itemType = itemType;
        this.activeItems = activeItems;
        this.context = context;
        this.listener = listener;
        // Text colours of a plain TextView built from the given context, so they follow that
        // context's theme rather than any row layout. applyExpiryColor restores them once a row is
        // no longer near expiry.
        this.layoutTextColors = new TextView(context).getTextColors();

        // Redraw every minute so the expiry texts and colours stay current, until the list lets go
        // of this adapter
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (ActiveItemsAdapter.this.activity == null) return;

                // The task runs on the Timer's own thread, but adapter updates must happen on the
                // UI thread, so the redraw is posted through the activity.
                ActiveItemsAdapter.this.activity.runOnUiThread(() -> {
                    this.refresh();
                });
            }

            private void refresh() { ActiveItemsAdapter.this.notifyDataSetChanged(); }
        };

        // The first tick comes one minute after construction, then one minute after each run ends,
        // so the shown expiry can lag real time by up to about a minute.
        timer.schedule(
            task,
            DateUtils.MINUTE_IN_MILLIS,
            DateUtils.MINUTE_IN_MILLIS
        );
    }

    // Stops the redraw when the permit list replaces this adapter or its card is recycled
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // Cancelling discards every scheduled tick; a tick already running still posts its redraw.
        this.timer.cancel();
    }

    /**
     * Sends a cancel request for one stay. A PermitChange carrying the item's stayID and the
     * CANCEL_VISITOR code is serialised with toString and passed to ApiClient.setPermitDetails
     * with the activity's content view. The callback shows a generic error toast when the call
     * itself fails, and otherwise branches on the result string of the parsed StandardResponse.
     */
    private void cancelPermit(ActiveItem activeItem) {
        PermitChange permitChange = new PermitChange();
        permitChange.stayId = activeItem.stayID;
        permitChange.changeType = PermitChange.ChangeType.CANCEL_VISITOR.getValue();

        ApiClient apiClient = new ApiClient();
        apiClient.setPermitDetails(
            this.context,
            permitChange.toString(),
            ApiClient.findContentView(this.activity),
            new ApiClient.ApiCallback() {
                @Override
                public void errorHappened(String errorMessage, ApiClient.ApiResult result) {
                    Toast.makeText(ActiveItemsAdapter.this.context, R.string.error, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void receivedResult(String result, ApiClient.ApiResult resultType) {
                    StandardResponse response = StandardResponse.fromJSONString(result);

                    // Only these four result strings are handled; any other value ends the
                    // callback with no toast and no refresh.
                    switch (response.result) {
                        case "SUCCESS":
                            // The listener is optional; when set, it is told of the change before
                            // the success toast appears.
                            if (ActiveItemsAdapter.this.listener != null) {
                                ActiveItemsAdapter.this.listener.permitUpdated();
                            }

                            Toast.makeText(ActiveItemsAdapter.this.context, R.string.active_cancelled, Toast.LENGTH_SHORT).show();
                            break;

                        case "AUTHENTICATION_FAILED":
                            // A failed authentication logs out through the globally registered
                            // lock callback, if there is one, and shows no toast.
                            if (FingerprintGate.lockCallback != null)
                                FingerprintGate.lockCallback.logout();
                            break;

                        case "ERROR":
                        case "FAILED":
                            // The server's description is shown when it has text; an empty one
                            // falls back to the generic error string.
                            if (response.resultDescription.isEmpty()) {
                                Toast.makeText(ActiveItemsAdapter.this.context, R.string.error, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ActiveItemsAdapter.this.context, response.resultDescription, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                }
            });
    }

    /**
     * Asks before cancelling: only the Yes button reaches onCancelConfirmed and so the network
     * request, while No has no listener and just dismisses the dialog. The title, message and
     * button labels are fixed strings, not resources.
     */
    private void confirmCancel(ActiveItem activeItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);

        builder.setTitle("Cancel Permit?");
        builder.setMessage("Are you sure that you would like to cancel this permit?");

        builder.setPositiveButton("Yes", (dialog, which) -> onCancelConfirmed(activeItem, dialog, which));

        builder.setNegativeButton("No", null);
        builder.show();
    }

    /**
     * The dialog and button arguments are ignored; only the item captured by the lambda matters.
     */
    private void onCancelConfirmed(ActiveItem activeItem, DialogInterface d, int which) {
        this.cancelPermit(activeItem);
    }

    private void onDetailsClick(ActiveItem activeItem, View view) {
        this.showDetails(activeItem);
    }

    private void onCancelClick(ActiveItem activeItem, View view) {
        this.confirmCancel(activeItem);
    }

    /**
     * Colours the expiry texts and divider by the time left before dateTimeEndStay, which must be
     * non-null, as onBindViewHolder ensures. With expiry at 14:00 the soon mark is 13:40 and the
     * imminent mark 13:50. At 13:55, or any time after expiry, both use Expire; at 13:45 they use
     * ExpireSoon; at 13:30 the texts get layoutTextColors back and the divider gets
     * progress_bar_bkg.
     */
    private void applyExpiryColor(ActiveItemViewHolder holder, ActiveItem activeItem) {
        int colour;
        TextView textView1;
        TextView textView2;

        Date now = new Date();
        Date expiry = (Date)activeItem.dateTimeEndStay.clone();

        Date expirySoon = new Date(expiry.getTime() - DateUtils.MINUTE_IN_MILLIS * 20);
        Date expiryImminent = new Date(expiry.getTime() - DateUtils.MINUTE_IN_MILLIS * 10);

        // The imminent test must come first: any time past the imminent mark is also past the soon
        // mark, so testing soon first would never reach Expire.
        if (now.after(expiryImminent)) {
            colour = this.context.getColor(R.color.Expire);

            if (holder.expirySwitcher != null) {
                // A TextSwitcher swaps between two TextView children on each setText, so both are
                // coloured and the colour stays after the next switch. The casts assume both
                // children exist and are TextViews.
                textView1 = (TextView)holder.expirySwitcher.getChildAt(0);
                textView2 = (TextView)holder.expirySwitcher.getChildAt(1);

                textView1.setTextColor(colour);
                textView2.setTextColor(colour);
            }

            if (holder.divider != null) {
                holder.divider.setBackgroundColor(colour);
            }
        } else if (now.after(expirySoon)) {
            colour = this.context.getColor(R.color.ExpireSoon);

            if (holder.expirySwitcher != null) {
                textView1 = (TextView)holder.expirySwitcher.getChildAt(0);
                textView2 = (TextView)holder.expirySwitcher.getChildAt(1);

                textView1.setTextColor(colour);
                textView2.setTextColor(colour);
            }

            if (holder.divider != null) {
                holder.divider.setBackgroundColor(colour);
            }
        } else {
            // A recycled row gets the layout's colours back
            if (holder.expirySwitcher != null) {
                ((TextView)holder.expirySwitcher.getChildAt(0)).setTextColor(this.layoutTextColors);
                ((TextView)holder.expirySwitcher.getChildAt(1)).setTextColor(this.layoutTextColors);
            }

            if (holder.divider != null) {
                holder.divider.setBackgroundColor(this.context.getColor(R.color.progress_bar_bkg));
            }
        }
    }

    private void showDetails(ActiveItem activeItem) {
        new ActiveItemDialog(this.activity, activeItem).show();
    }

    /**
     * A null items array reads as an empty list.
     */
    @Override
    public int getItemCount() {
        if (this.items == null) return 0;

        return this.items.length;
    }

    @Override public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ActiveItemViewHolder) {
            ActiveItemViewHolder activeItemHolder = (ActiveItemViewHolder)holder;
            // Positions map straight to items with no header offset, which matches
            // getItemViewType.
            ActiveItem activeItem = this.items[position];

            // Only the first vehicle is shown; with none, the text view keeps whatever it held
            // before.
            if (activeItemHolder.vehicleText != null && activeItem.vehicles.length > 0) {
                activeItemHolder.vehicleText.setText(activeItem.vehicles[0]);
            }

            if (activeItemHolder.permitTypeText != null) {
                activeItemHolder.permitTypeText.setText(activeItem.permitTypeDescription);
            }

            if (activeItemHolder.authorityText != null) {
                activeItemHolder.authorityText.setText(activeItem.authorityName);
            }

            // The pattern is day/month/year, a spaced hyphen, then 24-hour hour:minute, in the
            // locale from DeviceInfo. It is built once per bind and shared by the start and end
            // texts.
            DateFormat format = new SimpleDateFormat(
                String.format(
                    "%s - %s",
                    "dd/MM/yyyy",
                    "HH:mm"
                ),
                DeviceInfo.getApplicationLocale(this.context)
            );

            // A begin time is formatted. With no begin and no end, the row reads as immediate.
            // With no begin but an end, the start text is left untouched.
            if (activeItemHolder.startText != null) {
                if (activeItem.dateTimeBeginStay != null)
                    activeItemHolder.startText.setText(format.format(activeItem.dateTimeBeginStay));
                else if (activeItem.dateTimeEndStay == null)
                    activeItemHolder.startText.setText(R.string.phrase_immediately);
            }

            // Listeners are replaced on every bind, so a recycled row acts on the item it now
            // shows.
            if (activeItemHolder.actionButton != null) {
                activeItemHolder.actionButton.setOnClickListener(
                    v -> onDetailsClick(activeItem, v)
                );

                // The details button shows only for items with a ticket, and it takes its label
                // from the item's template.
                if (activeItem.hasTicket()) {
                    activeItemHolder.actionButton.setVisibility(View.VISIBLE);
                    activeItemHolder.actionButton.setText(activeItem.template.buttonText);
                } else {
                    activeItemHolder.actionButton.setVisibility(View.GONE);
                }
            }

            if (activeItemHolder.cancelButton != null) {
                activeItemHolder.cancelButton.setOnClickListener(
                    v -> onCancelClick(activeItem, v)
                );

                // Visibility is set on every bind, so a recycled row does not keep a cancel button
                // from a cancellable item.
                activeItemHolder.cancelButton.setVisibility(
                    (activeItem.isCancellable()) ? View.VISIBLE : View.GONE
                );
            }

            // applyExpiryColor needs a non-null end time, so the end text, expiry text and colours
            // are set only inside this check.
            if (activeItem.dateTimeEndStay != null) {
                if (activeItemHolder.endText != null)
                    activeItemHolder.endText.setText(format.format(activeItem.dateTimeEndStay));

                if (activeItemHolder.expirySwitcher != null) {
                    String expiryText = activeItem.getExpiryDescription(this.context);
                    // Animations are loaded on each bind. Every setText, including the one from
                    // each minute's redraw, slides the old text out and the new text in.
                    Animation in = AnimationUtils.loadAnimation(this.activity, R.anim.text_slide_in);
                    Animation out = AnimationUtils.loadAnimation(this.activity, R.anim.text_slide_out);

                    activeItemHolder.expirySwitcher.setInAnimation(in);
                    activeItemHolder.expirySwitcher.setOutAnimation(out);
                    activeItemHolder.expirySwitcher.setText(expiryText);
                }

                applyExpiryColor(activeItemHolder, activeItem);
            }
        }
    }

    @Override @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Header rows get their own layout and holder. onBindViewHolder binds only
        // ActiveItemViewHolder, so a header keeps its inflated content.
        if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_active_items_header, viewGroup, false);

            return new HeaderViewHolder(v);
        }

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_active_items_item, viewGroup, false);

        return new ActiveItemViewHolder(v);
    }
}
