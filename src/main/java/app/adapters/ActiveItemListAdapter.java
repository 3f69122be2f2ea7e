/*
 * Shows the user's active parking stays as cards and turns each card's buttons into actions on
 * that stay: open its ticket dialog, navigate to it, add a calendar entry, extend it, cancel it,
 * or stop an EV charging session. onBindViewHolder fills a card from the ActiveItem at its
 * position, uses times and item flags to decide which buttons show, and wires each button to a
 * private handler. Cancellations first ask for confirmation, then send a request through
 * ApiClient, and the callback acts on the server's result string. The item list is the caller's
 * own list object, and a successful stay cancellation removes the stay from it. A timer started in
 * the constructor redraws all cards every minute and is stopped when the adapter is detached.
 */
package app.adapters;

import app.dialogs.ActiveItemDialog;
import app.dialogs.ErrorDialog;
import app.dialogs.MessageDialog;
import app.dialogs.RegisterPromptDialog;

import app.data.ApiClient;

import callback.ActiveItemListener;

import notifications.StayNotifier;

import app.core.FingerprintGate;
import app.core.ProgressAnimation;
import app.core.SessionState;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.obratra.android.R;
import com.obratra.android.io.Request.CancelEVSessionRequest;
import com.obratra.android.io.Request.PayStayCreateRequest;
import com.obratra.android.io.Response.StandardResponse;
import com.obratra.android.objects.ActiveItem;
import com.obratra.android.objects.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Adapter class to populate cards with active stay/EV items.
 */

public class ActiveItemListAdapter extends BaseListAdapter
{
    /**
     * Log tag; it is not read anywhere in this class.
     */
    private final String TAG = "Kerbside." + ActiveItemListAdapter.class.getSimpleName();
    /**
     * Raw list that is expected to hold only ActiveItem objects, which are cast on every read. It
     * is the same list object the caller passed in, so removals made here by cancelStay also
     * change the caller's list.
     */
    private final ArrayList items;
    private final ActiveItemListener listener;
    private final Activity activity;
    /**
     * One timer per adapter instance. Its task runs on the timer's own background thread, not on
     * the UI thread.
     */
    private final Timer timer = new Timer();

    // view holder, which represents a single item view in the list
    public class ActiveItemViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Each view is looked up once, when the holder is created. findViewById returns null when
         * the inflated layout has no view with that id, so onBindViewHolder null-checks every
         * field before using it.
         */
        public TextView titleText;
        public TextView vehicleText;
        public TextView locationCodeText;
        public TextView locationNameText;
        public TextView areaText;
        public TextView startTimeText;
        public TextView endTimeText;
        public TextView priceText;
        public TextView evLabel;
        public ProgressBar progressBar;
        public TextSwitcher remainingText;
        public Button cancelButton;
        public Button extendButton;
        public Button navigateButton;
        public Button evButton;
        public Button ticketButton;
        public Button earlyButton;
        public ImageView evIcon;

        public ActiveItemViewHolder(View itemView)
        {
            super(itemView);
            titleText = itemView.findViewById(R.id.text_title);
            vehicleText = itemView.findViewById(R.id.text_vehicle);
            locationCodeText = itemView.findViewById(R.id.text_location_code);
            locationNameText = itemView.findViewById(R.id.text_location_name);
            areaText = itemView.findViewById(R.id.text_area_name);
            startTimeText = itemView.findViewById(R.id.text_start_time);
            endTimeText = itemView.findViewById(R.id.text_end_time);
            priceText = itemView.findViewById(R.id.text_total_price);
            evLabel = itemView.findViewById(R.id.ev_label);
            progressBar = itemView.findViewById(R.id.progress_bar);
            remainingText = itemView.findViewById(R.id.text_time_remaining);
            cancelButton = itemView.findViewById(R.id.cancel_button);
            extendButton = itemView.findViewById(R.id.extend_button);
            navigateButton = itemView.findViewById(R.id.navigate_button);
            evButton = itemView.findViewById(R.id.ev_button);
            ticketButton = itemView.findViewById(R.id.ticket_button);
            earlyButton = itemView.findViewById(R.id.early_button);
            evIcon = itemView.findViewById(R.id.ev_icon);
        }
    }

    // constructor
    public ActiveItemListAdapter(Activity activity, ArrayList items, ActiveItemListener listener, int openStayID)
    {
        // The activity is used for dialogs, toasts, strings, colours and starting other
        // activities, and it also acts as the UI thread for timer refreshes.
        this.activity = activity;
        this.items = items;
        this.listener = listener;

        // A stay ID of 0 means no stay should be opened. Otherwise the ticket dialog of the first
        // stay whose ID matches opens straight away, during construction. If no stay matches,
        // nothing opens.
        if (0 != openStayID) {
            for (Object item : items) {
                ActiveItem stay = (ActiveItem)item;
                if (stay.stayID == openStayID) {
                    showDetails(stay);
                    break;
                }
            }
        }

        // refresh the stay durations every minute, until the list lets go of this adapter
        timer.schedule(new TimerTask() {
            private void refreshList()
            {
                notifyDataSetChanged();
            }
            @Override
            public void run() {
                // run() is called on the timer thread. notifyDataSetChanged has to run on the main
                // thread, so the call is posted through runOnUiThread.
                if (null == activity)
                    return;
                else
                    activity.runOnUiThread(() -> refreshList());
            }
        }, DateUtils.MINUTE_IN_MILLIS, DateUtils.MINUTE_IN_MILLIS);
    }

    // stops the refresh when the list replaces this adapter or its screen is destroyed
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        // A cancelled java.util.Timer cannot schedule new tasks. If this same adapter instance is
        // attached again, the minute refresh does not restart.
        timer.cancel();
    }

    // creates a new list item view holder
    @Override
    public ActiveItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_active_stay, parent, false);
        return new ActiveItemViewHolder(view);
    }

    // returns the list size
    @Override
    public int getItemCount()
    {
        // A null list is treated as empty, so a null list still gives a count of 0 instead of
        // throwing.
        return items == null ? 0 : items.size();
    }

    // called when item is selected
    private void onStaySelected(ActiveItem selectedItem, View view)
    {
        // The listener receives only the stay's location, not the whole item.
        if (listener != null)
        {
            listener.onStaySelected(selectedItem.location);
        }
    }

    // called when cancel button is pressed
    private void onCancelClicked(ActiveItem item, View view)
    {
        showCancelConfirm(item);
    }

    // called when extend button is pressed
    private void onExtendClicked(ActiveItem item, View view)
    {
        extendStay(item);
    }

    // called when navigate button is pressed
    private void onNavigateClicked(ActiveItem item, View view)
    {
        openNavigation(item);
    }

    // called when button is pressed to cancel EV charging session
    private void showEVCancelConfirm(ActiveItem item, ActiveItemViewHolder holder, View view)
    {
        // The EV session is only cancelled if the user taps the positive button. The negative
        // button has no listener and simply dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.cancel_ev_title);
        builder.setMessage(R.string.cancel_ev_message);
        builder.setPositiveButton(R.string.generic_yes, (DialogInterface dialog, int id) -> {
            confirmEVCancel(item, holder, dialog, id);
        });
        builder.setNegativeButton(R.string.generic_no, null);
        builder.show();
    }

    // Performs the actual cancellation of the EV session
    private void confirmEVCancel(ActiveItem item, ActiveItemViewHolder holder, DialogInterface dialog, int id)
    {
        cancelEVSession(item, holder);
    }

    // called when ticket button is pressed
    private void onTicketClicked(ActiveItem item, View view)
    {
        showDetails(item);
    }

    // called when calendar button is pressed
    private void onCalendarClicked(ActiveItem item, View view)
    {
        // The calendar intent comes entirely from the item. This method only starts it.
        activity.startActivity(item.getCalendarIntent());
    }

    // displays ticket on screen
    private void showDetails(ActiveItem item)
    {
        // A null item is ignored. This check matters when showDetails is called from the
        // constructor.
        if (null == item)
            return;
        ActiveItemDialog dialog = new ActiveItemDialog(activity, item);
        dialog.show();
    }

    // opens the device's navigation app to navigate to the parking location
    private void openNavigation(ActiveItem item)
    {
        // If the stay has no location, the user sees the same toast as when no navigation app is
        // installed.
        if (null == item.location) {
            Toast.makeText(activity, R.string.no_navigation_app, Toast.LENGTH_SHORT).show();
            return;
        }

        // The URI carries the destination as "latitude,longitude" taken from the stay's location.
        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + item.location.latitude + "," + item.location.longitude);
        Intent navigationIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // setPackage restricts the intent to that one app, so no chooser appears.
        navigationIntent.setPackage("com.google.android.apps.maps");
        // resolveActivity returns null when no installed activity can handle the intent. Checking
        // it first avoids the ActivityNotFoundException that startActivity would throw, and shows
        // a toast instead.
        if (navigationIntent.resolveActivity(activity.getPackageManager()) != null)
            activity.startActivity(navigationIntent);
        else
            Toast.makeText(activity, R.string.no_navigation_app, Toast.LENGTH_SHORT).show();
    }

    // called when cancel button is pressed
    private void showCancelConfirm(ActiveItem item)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.cancel_stay_dialog_title);
        builder.setMessage(R.string.cancel_stay_dialog_message);
        builder.setNegativeButton(R.string.cancel_stay_dialog_decline_button, null);
        builder.setPositiveButton(R.string.cancel_stay_dialog_confirm_button, (DialogInterface dialog, int id) -> { confirmCancel(item, dialog, id); });
        builder.show();
    }

    // Performs the actual cancellation of the stay
    private void confirmCancel(ActiveItem item, DialogInterface dialog, int id)
    {
        cancelStay(item);
    }

    // sends request to the server to cancel stay on the selected parking device
    private void cancelStay(ActiveItem item)
    {
        // The request carries only the stay ID. It is sent to the server as the string returned by
        // toString().
        PayStayCreateRequest request = new PayStayCreateRequest();
        request.stayID = item.stayID;
        ApiClient client = new ApiClient();
        client.cancelPayStay(activity, request.toString(), ApiClient.findContentView(activity), new ApiClient.ApiCallback() {
            @Override
            public void receivedResult(String result, ApiClient.ApiResult apiResult) {
                StandardResponse response = StandardResponse.fromJSONString(result);
                switch (response.result) {
                    case "SUCCESS":
                        // The item is removed from the shared list and the whole list is redrawn.
                        // The stay's notification is then cleared, and the listener is told about
                        // the cancellation, in that order, before the success toast.
                        items.remove(item);
                        notifyDataSetChanged();
                        StayNotifier.cancelStayNotification(activity, item);
                        if (null != listener)
                            listener.onStayCancelled(item);
                        Toast.makeText(activity, R.string.finish_stay_success, Toast.LENGTH_SHORT).show();
                        break;
                    case "FAILED":
                    case "ERROR":
                        // FAILED and ERROR both show the server's own description text.
                        Toast.makeText(activity, response.resultDescription, Toast.LENGTH_SHORT).show();
                        break;
                    case "AUTHENTICATION_FAILED":
                        // An authentication failure logs the user out through the global lock
                        // callback, but only if one has been set. Any other result string does
                        // nothing at all.
                        if (null != FingerprintGate.lockCallback)
                            FingerprintGate.lockCallback.logout();
                        break;
                }
            }

            @Override
            public void errorHappened(String error, ApiClient.ApiResult apiResult) {
                // A transport-level error shows a blocking error dialog, rather than the toast
                // used for server-side failures.
                ErrorDialog.create(activity, activity.getString(R.string.cancel_stay_failed)).show();
            }
        });
    }

    // opens the extend flow for logged-in users, or prompts for registration
    private void extendStay(ActiveItem item)
    {
        // Logged-out users get no response. Logged-in users with a full account are passed to the
        // listener to extend the stay. Logged-in users without a full account see the registration
        // prompt instead.
        if (SessionState.isLoggedIn()) {
            if (SessionState.hasFullAccount(activity))
                listener.onStayExtendClicked(item);
            else
                RegisterPromptDialog.create(activity).show();
        }
    }

    // stops EV charging session
    private void cancelEVSession(ActiveItem item, ActiveItemViewHolder holder)
    {
        CancelEVSessionRequest request = new CancelEVSessionRequest();
        // The request carries only the stay ID.
        request.setStayID(item.stayID);
        ApiClient client = new ApiClient();
        client.cancelEVSession(activity, request.toString(), ApiClient.findContentView(activity), new ApiClient.ApiCallback() {
            @Override
            public void receivedResult(String result, ApiClient.ApiResult apiResult) {
                StandardResponse response = StandardResponse.fromJSONString(result);
                switch (response.result) {
                    case "ERROR":
                    case "FAILED":
                        Toast.makeText(activity, response.resultDescription, Toast.LENGTH_SHORT).show();
                        break;
                    case "AUTHENTICATION_FAILED":
                        if (null != FingerprintGate.lockCallback)
                            FingerprintGate.lockCallback.logout();
                        break;
                    // Any result other than ERROR, FAILED or AUTHENTICATION_FAILED counts as
                    // success. The success message dialog is given notifyEVCancelled as its
                    // action, so the listener is informed through that dialog rather than directly
                    // here.
                    default:
                        MessageDialog.create(activity, () -> notifyEVCancelled(item), activity.getString(R.string.generic_ok_button_text), activity.getString(R.string.cancel_ev_success)).show();
                        break;
                }
            }

            @Override
            public void errorHappened(String error, ApiClient.ApiResult apiResult) {
                // A transport error here shows only a generic toast, unlike the error dialog used
                // when cancelling a stay.
                Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Informs the listener that the EV session has ended, if a listener is set.
     */
    private void notifyEVCancelled(ActiveItem item) {
        if (null != listener)
            listener.onEVCancelled(item);
    }

    // binds the list items to their views
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The holder is always one created by onCreateViewHolder, so the cast holds. Holders are
        // recycled, so every click listener and visibility is set again on each bind, rather than
        // left over from the stay that used the holder before.
        ActiveItemViewHolder viewHolder = (ActiveItemViewHolder)holder;
        ActiveItem item = (ActiveItem)items.get(position);

        // onclick handlers

        // clicking on the card
        if (viewHolder.itemView != null) {
            // Each lambda captures this bind's item. A recycled holder therefore always acts on
            // the stay it currently shows.
            viewHolder.itemView.setOnClickListener((view) -> { onStaySelected(item, view); });
        }

        // bind the fields to the text views
        if (viewHolder.titleText != null) {
            // The card title is the first entry in the item's vehicles array.
            viewHolder.titleText.setText(item.vehicles[0]);
        }
        if (viewHolder.vehicleText != null) {
            // The vehicle line is hidden when there is no vehicle, or when both make and model are
            // empty strings. If only one is set, for example a make with an empty model, the text
            // is shown with a trailing space.
            if (null == item.vehicle || (item.vehicle.vehicleMake.equals("") && item.vehicle.vehicleModel.equals("")))
                viewHolder.vehicleText.setVisibility(View.GONE);
            else {
                viewHolder.vehicleText.setText(String.format("%s %s", item.vehicle.vehicleMake, item.vehicle.vehicleModel));
                viewHolder.vehicleText.setVisibility(View.VISIBLE);
            }
        }
        if (viewHolder.locationCodeText != null) {
            viewHolder.locationCodeText.setText(item.location.locationCode);
        }
        if (viewHolder.locationNameText != null) {
            viewHolder.locationNameText.setText(String.format(" - %s", item.location.locationName));
        }
        if (viewHolder.areaText != null) {
            viewHolder.areaText.setText(String.format("%s, %s", item.location.areaName, item.location.postcode));
        }
        // The pattern works out to "dd/MM/yy - HH:mm" and uses the app's own locale rather than
        // the system locale. It is built once per bind and shared by the start and end times.
        SimpleDateFormat sdf = new SimpleDateFormat(String.format("%s - %s", "dd/MM/yy", "HH:mm"), DeviceInfo.getApplicationLocale(activity));
        if (viewHolder.startTimeText != null) {
            viewHolder.startTimeText.setText(String.format("%s: %s", activity.getString(R.string.time_label_start), sdf.format(item.dateTimeBeginStay)));
        }
        if (viewHolder.endTimeText != null) {
            viewHolder.endTimeText.setText(String.format("%s: %s", activity.getString(R.string.time_label_end), sdf.format(item.dateTimeEndStay)));
        }
        if (viewHolder.priceText != null) {
            viewHolder.priceText.setText(String.format("%s: %s", activity.getString(R.string.price_label), item.totalPriceFormatted));
        }

        // sets the progress bar at selected position and colour
        if (viewHolder.progressBar != null) {
            // pct above 100 resets the bar and tints its background green. pct below 0 resets the
            // bar with the normal background. Otherwise the bar animates from its current progress
            // to pct times ten; for example, 45 animates to 450.
            final int pct = item.getPercentageLeft();
            if (pct > 100) {
                viewHolder.progressBar.setProgress(0);
                viewHolder.progressBar.getBackground().setColorFilter(activity.getColor(R.color.accent_green), PorterDuff.Mode.SRC_ATOP);
            }
            else if (pct < 0) {
                viewHolder.progressBar.setProgress(0);
                viewHolder.progressBar.getBackground().setColorFilter(activity.getColor(R.color.progress_bar_bkg), PorterDuff.Mode.SRC_ATOP);
            }
            else {
                ProgressAnimation animation = new ProgressAnimation(viewHolder.progressBar, viewHolder.progressBar.getProgress(), pct * 10);
                animation.setDuration(600);
                viewHolder.progressBar.startAnimation(animation);
                viewHolder.progressBar.getBackground().setColorFilter(activity.getColor(R.color.progress_bar_bkg), PorterDuff.Mode.SRC_ATOP);
            }
        }
        // remaining time on the parking ticket, with animation
        if (viewHolder.remainingText != null) {
            // The switcher fades the new text in and slides the old text up. Because the text is
            // set again on each minute refresh, a changed remaining time animates in.
            Animation fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
            Animation slideUpAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_up);
            viewHolder.remainingText.setInAnimation(fadeInAnimation);
            viewHolder.remainingText.setOutAnimation(slideUpAnimation);
            viewHolder.remainingText.setText(item.getRemainingText(activity));
        }
        // makes the cancel button visible only for parking tickets that can be cancelled
        if (viewHolder.cancelButton != null) {
            // The listener is attached even when the button is hidden, so showing the button again
            // later needs no extra wiring.
            viewHolder.cancelButton.setVisibility(item.isCancellable() ? View.VISIBLE : View.GONE);
            viewHolder.cancelButton.setOnClickListener((view) -> { onCancelClicked(item, view); });
        }
        // only allow extend on tickets within the extension window and when extending is available
        if (viewHolder.extendButton != null) {
            // The extension window closes extendThreshold minutes after the stay ends. For
            // example, with an end of 10:00 and a threshold of 15, the button is still shown at
            // 10:14 and hidden from 10:16 on. It is also hidden whenever canExtend is false.
            Calendar ct = Calendar.getInstance();
            ct.setTime(item.dateTimeEndStay);
            ct.add(Calendar.MINUTE, item.extendThreshold);
            if (ct.before(Calendar.getInstance()) || !item.canExtend)
                viewHolder.extendButton.setVisibility(View.GONE);
            else
                viewHolder.extendButton.setVisibility(View.VISIBLE);
            viewHolder.extendButton.setOnClickListener((view) -> { onExtendClicked(item, view); });
        }
        // launch device's navigation app
        if (viewHolder.navigateButton != null) {
            viewHolder.navigateButton.setOnClickListener((view) -> { onNavigateClicked(item, view); });
        }
        // end the EV charging session
        if (viewHolder.evButton != null) {
            // The button shows only for stays with EV charging whose status string is not exactly
            // "COMPLETED".
            if (item.hasEV() && !item.getEVChargeStatus().equals("COMPLETED"))
                viewHolder.evButton.setVisibility(View.VISIBLE);
            else
                viewHolder.evButton.setVisibility(View.GONE);
            viewHolder.evButton.setOnClickListener((view) -> { showEVCancelConfirm(item, viewHolder, view); });
        }
        // makes the ticket button visible only for parking tickets that have one
        if (viewHolder.ticketButton != null) {
            if (item.hasTicket()) {
                // The button text comes from the item's ticket template, so it is only read when
                // hasTicket() is true.
                viewHolder.ticketButton.setText(item.template.buttonText);
                viewHolder.ticketButton.setVisibility(View.VISIBLE);
            } else
                viewHolder.ticketButton.setVisibility(View.GONE);
            viewHolder.ticketButton.setOnClickListener((view) -> { onTicketClicked(item, view); });
        }
        // add event to user's calendar/reminder app
        if (viewHolder.earlyButton != null) {
            // The calendar button shows until five minutes before the stay begins. For example,
            // with a 14:00 start it is visible at 13:54 and hidden from 13:56 onwards, and the
            // minute refresh hides it on time.
            Calendar ct = Calendar.getInstance();
            ct.setTime(item.dateTimeBeginStay);
            ct.add(Calendar.MINUTE, -5);
            if (ct.before(Calendar.getInstance()))
                viewHolder.earlyButton.setVisibility(View.GONE);
            else
                viewHolder.earlyButton.setVisibility(View.VISIBLE);
            viewHolder.earlyButton.setOnClickListener((view) -> { onCalendarClicked(item, view); });
        }
        // show or hide the EV label on the card
        if (viewHolder.evLabel != null)
            viewHolder.evLabel.setVisibility(item.hasEV() ? View.VISIBLE : View.GONE);
        // show or hide the EV icon on the card
        if (viewHolder.evIcon != null)
            viewHolder.evIcon.setVisibility(item.hasEV() ? View.VISIBLE : View.GONE);

        // animates the card as it enters the screen
        animateItem(activity, holder.itemView, position);
    }


}
