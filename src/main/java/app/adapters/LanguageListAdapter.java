package app.adapters;

import callback.LanguageSelectionListener;

import app.core.Prefs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obratra.android.R;

/**
 * Recycler view adapter listing the available languages. The current language
 * is marked and the selected language is passed to the registered listener.
 *
 */
public class LanguageListAdapter extends RecyclerView.Adapter<LanguageListAdapter.ViewHolder> {
    private Context context = null;                                 // Context currently in use.
    private Prefs.Language[] languages = Prefs.Language.values();   // List of languages to be displayed.
    private String tag = "ParkApp.LanguageListAdapter";             // Logger tag for messages.
    private LanguageSelectionListener listener = null;                   // Listener for the selected language.


    /**
     * Display the list adapter for the context specified. Create an adapter
     * using the list of languages specified to present the users selection.
     *
     * @param   context           Context currently in use.
     * @param   listener          Listener for the selected language.
     */
    public LanguageListAdapter(Context context, LanguageSelectionListener listener) {
        this.context = context; this.listener = listener;
    }


    /**
     * Handle the selection of a particular language. Pass the selected
     * language to the registered listener.
     *
     * @param   language        Language being being processed.
     * @param   view            View that was clicked.
     */
    private void onLanguageClick(Prefs.Language language, View view) {

        // Check if a listener is registered.
        if(this.listener != null) {

            // Pass the selected language to the listener.
            this.listener.onLanguageSelected(language);

        } // Check if a listener is registered.

    } // onLanguageClick()


    /**
     * Return the number of items in the list of languages.
     *
     * @return  Number of languages to be displayed.
     */
    @Override
    public int getItemCount() {

        // Check if no languages are supplied.
        if(this.languages == null) return 0;

        // Return the number of languages available.
        return this.languages.length;

    } // getItemCount()


    /**
     * Called by RecyclerView to display the data at the specified position. This
     * method should update the contents of the ViewHolder.itemView to reflect the item at
     * the given position.
     *
     * @param       holder              Holder for the viewing item.
     * @param       position            Position of the item in the view.
     * @see RecyclerView.Adapter#onBindViewHolder
     */
    @Override
    public void onBindViewHolder(final LanguageListAdapter.ViewHolder holder, int position) {

        // Bind to the view to the item.
        bindItem(holder, position);

    } // onBindViewHolder()


    /**
     * Called to display the contents of the item at the specified position via the
     * view holder parameter. This method updates the fields and images in the view.
     *
     * @param       holder              Holder for the viewing item.
     * @param       position            Position of the item in the view.
     */
    public void bindItem(final LanguageListAdapter.ViewHolder holder, int position) {

        // Retrieve the language for this position.
        final Prefs.Language language = this.languages[position];

        // Check if the name view is supplied.
        if(holder.nameView != null) {

            // Display the name of the language.
            holder.nameView.setText(language.getDisplayName());

            // Check if this is the current language.
            if(Prefs.getLanguage(this.context).getCode() == language.getCode()) {

                // Check if a check icon is supplied.
                if(holder.checkIcon != null) {

                    // Make the check icon visible.
                    holder.checkIcon.setVisibility(View.VISIBLE);

                } // Check if a check icon is supplied.

            } else if(holder.checkIcon != null) {

                // Hide the check icon that a recycled row may show.
                holder.checkIcon.setVisibility(View.INVISIBLE);

            } // Check if this is the current language.

            // Handle a click on this language.
            holder.nameView.setOnClickListener( v -> onLanguageClick(language, v) );

        } // Check if the name view is supplied.

    } // bindItem()


    /**
     * Called when a new view is needed to display an item. This method creates the item view
     * and holds it in the returned view holder. This method is called by the RecyclerView
     * when building the initial collection of views to be displayed.
     *
     */
    @NonNull
    @Override
    public LanguageListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflate the view for the item.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.language_list_dialog_item, parent, false);

        // Create a view holder for this item.
        LanguageListAdapter.ViewHolder holder = new LanguageListAdapter.ViewHolder(view);

        // Return the initialized holder.
        return holder;

    } // onCreateViewHolder()


    /**
     * Provide a reference to the views for each data item to eliminate the need for frequent use of
     * findViewById() calls. This member class holds the language name and check icon views.
     *
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView = null;
        public ImageView checkIcon = null;


        /**
         * Provide a reference to the views for each data item. This method initializes the
         * views for a language view holder.
         *
         * @param   view    View
         */
        public ViewHolder(View view) {

            // Initialize the view holder and item fields.
            super(view);

            // Initialize the views for this holder.
            this.nameView = view.findViewById(R.id.textView_languageItem);
            this.checkIcon = view.findViewById(R.id.imageButton_flagIcon);

        } // ViewHolder()

    } // ViewHolder

} // LanguageListAdapter class
