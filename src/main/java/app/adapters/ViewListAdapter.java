package app.adapters;

import app.core.Prefs;

import callback.DefaultViewSelectionListener;

import androidx.appcompat.content.res.AppCompatResources;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.obratra.android.R;

/**
 * Recycler view adapter listing the default view options. The current default
 * view is highlighted and the selected option is passed to the registered listener.
 *
 */
public class ViewListAdapter extends RecyclerView.Adapter<ViewListAdapter.ViewHolder> {
    private Context context = null;                                 // Context currently in use.
    private Prefs.DefaultView[] viewModes = Prefs.DefaultView.values(); // List of default view modes.
    private String tag = "ParkApp.ViewListAdapter";                    // Logger tag for messages.
    private DefaultViewSelectionListener listener = null;                  // Listener for the selected default view.


    /**
     * Display the list adapter for the context specified. Create an adapter
     * listing the default view options to present the users selection.
     *
     * @param   context           Context currently in use.
     * @param   listener          Listener for the selected default view.
     */
    public ViewListAdapter(Context context, DefaultViewSelectionListener listener) {
        this.context = context; this.listener = listener;
    }


    /**
     * Return the image to be used for the supplied default view option.
     *
     * @return  Image to be displayed.
     * @param   defaultView     Default view option.
     */
    private Drawable iconFor(Prefs.DefaultView defaultView) {
        Drawable image = null;
        switch (defaultView) {
            case Permit:
                image = AppCompatResources.getDrawable(context, R.drawable.default_view_permit);
                break;

            case PayDisplay:
                image = AppCompatResources.getDrawable(context, R.drawable.default_view_pay);
                break;

        }
        return image;
    }


    /**
     * Handle the selection of a particular default view option. Pass the
     * selected option to the registered listener.
     *
     * @param   defaultView     Default view option.
     * @param   v               View that was clicked.
     */
    private void onItemClick(Prefs.DefaultView defaultView, View v) {

        // Check if a listener is registered.
        if (this.listener != null) {

            // Pass the selected option to the listener.
            this.listener.onDefaultViewSelected(defaultView);

        } // Check if a listener is registered.

    } // onItemClick()


    /**
     * Return the number of items in the list of default view options.
     *
     * @return  Number of default view options.
     */
    @Override
    public int getItemCount() {

        // Check if no view options are supplied.
        if(this.viewModes == null) return 0;

        // Return the number of default view options.
        return this.viewModes.length;

    } // getItemCount()


    /**
     * Called by RecyclerView to display the data at the specified position. This
     * method should update the contents of the ViewHolder.itemView to reflect the item at
     * the given position.
     *
     * @param holder            Holder for the viewing item.
     * @param position          Position of the item in the view.
     * @see RecyclerView.Adapter#onBindViewHolder
     */
    @Override
    public void onBindViewHolder(final ViewListAdapter.ViewHolder holder, int position) {

        // Bind to the view to the item.
        bindItem(holder, position);

    } // onBindViewHolder()


    /**
     * Called to display the contents of the item at the specified position via the
     * view holder parameter. This method updates the fields and images in the view.
     *
     * @param holder                Holder for the viewing item.
     * @param position              Position of the item in the view.
     */
    public void bindItem(final ViewListAdapter.ViewHolder holder, int position) {

        // Retrieve the default view option for this position.
        final Prefs.DefaultView defaultView = this.viewModes[position];

        // Check if a container is supplied.
        if(holder.container != null) {

            // Check if this is the current default view.
            if(defaultView == Prefs.getDefaultView(context)) {

                // Highlight the background for this item.
                holder.container.setBackground(AppCompatResources.getDrawable(context, R.drawable.field_view_selected));

            } else {

                // Unselect the background for this item.
                holder.container.setBackground(null);

            } // Check if this is the current default view.

        } // Check if a container is supplied.

        // Check if an icon is supplied.
        if(holder.icon != null) {

            // Load the image for this default view option.
            Drawable image = iconFor(defaultView);

            // Check if an image is loaded.
            if(image != null) {

                // Update the background of the icon view.
                holder.icon.setBackground(image);

            }

        } // Check if an icon is supplied.

        // Check if a label is supplied.
        if(holder.label != null) {

            // Update the text label for this item.
            holder.label.setText(context.getString(defaultView.getLabelResId()));

        } // Check if a label is supplied.

        // Handle a click on this item.
        holder.itemView.setOnClickListener( v -> onItemClick(defaultView, v) );

    } // bindItem()


    /**
     * Called when a new view is needed to display an item. This method creates the item view
     * and holds it in the returned view holder. This method is called by the RecyclerView
     * when building the initial collection of views to be displayed.
     *
     */
    @NonNull
    @Override
    public ViewListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflate the view for the item.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.default_view_list_item, parent, false);

        // Create a view holder for this item.
        ViewListAdapter.ViewHolder holder = new ViewListAdapter.ViewHolder(view);

        // Return the initialized holder.
        return holder;

    } // onCreateViewHolder()


    /**
     * Provide a reference to the views for each data item to eliminate the need for frequent use of
     * findViewById() calls. This member class holds the container, icon and label views.
     *
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout container = null;
        public ImageView icon = null;
        public TextView label = null;

        /**
         * Provide a reference to the views for each data item. This method initializes the
         * views for a default view option holder.
         *
         * @param view      View
         */
        public ViewHolder(View view) {

            // Initialize the view holder and item fields.
            super(view);

            // Initialize the views for this holder.
            container = view.findViewById(R.id.constraintLayout_container);
            icon = view.findViewById(R.id.imageView_icon);
            label = view.findViewById(R.id.textView_label);

        } // ViewHolder()

    } // ViewHolder

} // ViewListAdapter class
