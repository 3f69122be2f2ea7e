package app.adapters;

import app.core.Prefs;

import callback.SettingsHost;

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
 * selected language. This adapter displays the language label and value fields.
 *
 */
public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.ViewHolder> {
    private Prefs.Language language = null;          // Language currently in use.
    private String tag = "ParkApp.LanguageAdapter";         // Logger tag for messages.
    private SettingsHost controller = null;         // Displays and controls settings content.


    /** Initialize the instance of the recycler view adapter. */
    public LanguageAdapter(Prefs.Language language, SettingsHost controller) {
        this.language = language; this.controller = controller;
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
     * @param holder            Holder for the viewing item.
     * @param position          Position of the item in the view.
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
     * @param holder            Holder for the viewing item.
     * @param position          Position of the item in the view.
     */
    public void bindItem(final ViewHolder holder, int position) {

        // Set the display name for this language.
        holder.languageName.setText(this.language.getDisplayName());

    } // bindItem()


    /**
     * Called when a new view is needed to display an item. This method creates the item view
     * and holds it in the returned view holder. This method is called by the RecyclerView
     * when building the initial collection of views to be displayed.
     *
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflate the view for the item.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.language_list_item, parent, false);

        // Create the holder for this item.
        ViewHolder holder = new ViewHolder(view);

        // Return the initialized holder.
        return holder;

    } // onCreateViewHolder()


    /**
     * Provide a reference to the views for each data item to eliminate the need for frequent use of
     * findViewById() calls. This member class holds the header and language name views. The
     * constructor also registers the default language button.
     *
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView header = null;
        public TextView languageName = null;


        /**
         * Provide a reference to the views for each data item. This method initializes the
         * views for a view holder.
         *
         * @param view    View
         */
        public ViewHolder(View view) {

            // Initialize the view holder and item fields.
            super(view);

            // Initialize the views for this holder.
            header = view.findViewById(R.id.textView_header);
            languageName = view.findViewById(R.id.textView_languageName);

            final Button defaultLanguageButton = view.findViewById(R.id.button_setDefaultLanguage);
            if(defaultLanguageButton != null) {
                defaultLanguageButton.setOnClickListener(v -> onDefaultLanguageClick(v));
            }

        } // ViewHolder()

        /**
         * Change the settings page to the default language editor.
         *
         * @param v     View that was selected.
         */
        private void onDefaultLanguageClick(View v) {

            // Check if a controller is registered.
            if(LanguageAdapter.this.controller != null) {

                // Show the default language page.
                LanguageAdapter.this.controller.setContents(SettingsHost.SettingsPage.DefaultLanguage);

            } // Check if a controller is registered.

        } // onDefaultLanguageClick()

    } // ViewHolder

} // LanguageAdapter class
