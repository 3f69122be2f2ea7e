package app.adapters;

import app.core.Prefs;

import callback.SettingsHost;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obratra.android.R;

/**
 * Extended recycler view adapter for the settings activity is used to display the user's
 * selected default view. This adapter displays the default view label and value fields.
 *
 */
public class DefaultViewAdapter extends RecyclerView.Adapter<DefaultViewAdapter.ViewHolder> {
    private Context context = null;                         // Context actively in use.
    private SettingsHost controller = null;         // Displays and controls settings content.
    private String tag = "ParkApp.DefaultViewAdapter";             // Logger tag for messages.


    /** Initialize the instance of the recycler view adapter. */
    public DefaultViewAdapter(Context context, SettingsHost controller) {
        this.context = context; this.controller = controller;
    }


    /**
     * Return the number of items in the list.
     *
     * @return  Number of items, always one.
     */
    @Override
    public int getItemCount() {

        // Returns a single item in this list.
        return 1;

    } // getItemCount()


    /**
     * Called by RecyclerView to display the data at the specified position. This
     * method should update the contents of the ViewHolder.itemView to reflect the item at
     * the given position.
     *
     * @param holder        Holder for the viewing item.
     * @param position      Position of the item in the view.
     * @see RecyclerView.Adapter#onBindViewHolder
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Bind to the view to the item.
        bindItem(holder, position);

    } // onBindViewHolder()


    /**
     * Called to display the contents of the item at the specified position via the
     * view holder parameter. This method updates the fields in the view.
     *
     * @param holder        Holder for the viewing item.
     * @param position      Position of the item in the view.
     */
    public void bindItem(final ViewHolder holder, int position) {

        // Load the application's default view.
        final Prefs.DefaultView defaultView = Prefs.getDefaultView(this.context);

        // Display the default view option label.
        holder.valueView.setText(this.context.getString(defaultView.getLabelResId()));

    } // bindItem()


    /**
     * Called when a new view is needed to display an item. This method creates the item view
     * and holds it in the returned view holder. This method is called by the RecyclerView
     * when building the initial collection of views to be displayed.
     *
     */
    @Override
    public DefaultViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflate the view for the item.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.default_pay_display_item, parent, false);

        // Create the holder for this item.
        ViewHolder holder = new ViewHolder(view);

        // Return the initialized holder.
        return holder;

    } // onCreateViewHolder()


    /**
     * Provide a reference to the views for each data item to eliminate the need for frequent use of
     * findViewById() calls. This member class holds the title and value views. The constructor
     * also registers the default view button.
     *
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView = null;
        public TextView valueView = null;


        /**
         * Provide a reference to the views for each data item. This method initializes the
         * views for a view holder.
         *
         * @param view      View
         */
        public ViewHolder(View view) {

            // Initialize the view holder and item fields.
            super(view);

            // Initialize the views for this holder.
            titleView = view.findViewById(R.id.textView_title);
            valueView = view.findViewById(R.id.textView_value);

            final Button defaultViewButton = view.findViewById(R.id.buttonDropDown_default_currency);
            if(defaultViewButton != null) {
                defaultViewButton.setOnClickListener(v -> onDefaultViewClick(v));
            }

        } // ViewHolder()

        /**
         * Change the settings page to the default view editor.
         *
         * @param v     View that was selected.
         */
        private void onDefaultViewClick(View v) {

            // Check if a controller is registered.
            if(DefaultViewAdapter.this.controller != null) {

                // Show the default view page.
                DefaultViewAdapter.this.controller.setContents(SettingsHost.SettingsPage.DefaultView);

            } // Check if a controller is registered.

        } // onDefaultViewClick()

    } // ViewHolder

} // DefaultViewAdapter class
