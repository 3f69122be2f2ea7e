package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obratra.android.R;

import java.util.ArrayList;

/**
 * Custom array adapter for spinners. An empty item is placed at the top of
 * the list when it is not already present.
 *
 */
public class SpinnerAdapter extends ArrayAdapter {
    private Context context = null;     // Context for the interface actively in use.
    private ArrayList items = null;            // List of items to display in the spinners.

    /**
     * Create the spinners array adapter. This structure is defined for the
     * spinner list items and displays details from the entities specified.
     *
     * @param   context             Context for the interface actively in use.
     * @param   textViewResourceId  Spinners text view resource identifier.
     * @param   items               List of items to display in the spinners.
     */
    public SpinnerAdapter (Context context, int textViewResourceId, ArrayList items) {

        // Initialize the array list adapter.
        super(context, textViewResourceId, items);

        // Initialize the spinner adapter.
        this.context = context; this.items = items;

        // Check if no first item is set.
        if((this.items.size() == 0) || (!((String) this.items.get(0)).equals(""))) {

            // Set an empty value for the top of the list.
            this.items.add(0, "");

        } // Check if no first item is set.

    } // SpinnerAdapter()


    /**
     * Return the count of items held in the list.
     *
     * @return  Count of items in the list.
     */
    @Override
    public int getCount() {

        // Check if the list is empty.
        if(this.items == null) return 0;

        // Return the number of items in the list.
        return this.items.size();

    } // getCount()

    /**
     * Provide an override for drop down views. This method sets the drop down views
     * for the spinner.
     *
     * @param   position            Position of the item.
     * @param   convertView         Reusable view.
     * @param   parent              Parent displaying the view.
     */
    @Override
    public View getDropDownView (int position, View convertView, ViewGroup parent) {

        // Inflate the view from the layout resource.
        final View v = LayoutInflater.from(context).inflate(R.layout.spinner_item, parent, false);

        // Get the text label for this item.
        final TextView label = v.findViewById(R.id.textView_spinnerLabel);

        // Display the text label for the item.
        label.setText((CharSequence) this.items.get(position));

        // Return the view for this item.
        return v;

    } // getDropDownView()


    /**
     * Provide an override for views. This method sets the views for the spinner.
     *
     * @param   position            Position of the item.
     * @param   convertView         Reusable view.
     * @param   parent              Parent displaying the view.
     */
    @Override
    public View getView (int position, View convertView, ViewGroup parent) {

        // Inflate the view from the layout resource.
        final View v = LayoutInflater.from(context).inflate(R.layout.spinner_item, parent, false);

        // Get the text label for this item.
        final TextView label = v.findViewById(R.id.textView_spinnerLabel);

        // Display the text label for the item.
        label.setText((CharSequence) this.items.get(position));

        // Return the view for this item.
        return v;

    } // getView()

} // SpinnerAdapter class
