/*
 * An ArrayAdapter for spinners that shows a blank first row ahead of the caller's items. Each row,
 * including each drop-down row, is a freshly inflated text view filled with the item's toString().
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obratra.android.R;

import java.util.ArrayList;

public class HintSpinnerAdapter extends ArrayAdapter {
    /**
     * The shared static placeholder starts as an object that renders as an empty string. Every
     * constructor call reassigns it to "".
     */
    public static Object placeholder = new Object() {
        @Override
        public String toString() {
            return "";
        }
    };

    private ArrayList items;
    private Context context;

    public HintSpinnerAdapter(final Context context, final int resourceId, final ArrayList items){
        super(context, resourceId, items);
        this.context = context;
        this.items = items;

        // Put an empty entry first unless the list already starts with one
        placeholder = "";
        // For [] or ["A","B"], an empty string is inserted at index 0 of the caller's own list.
        // For ["", "A"] the list is left as it is, so passing the same list again doesn't stack
        // blank rows.
        if(this.items.size() == 0 || !(this.items.get(0).equals(placeholder))){
            this.items.add(0, placeholder);
        }
    }

    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // A new row is inflated on every call. convertView is never reused.
        final View rowView = inflater.inflate(R.layout.text_view_spinner, parent, false);

        final TextView text = rowView.findViewById(R.id.textViewSpinner);
        // Calling toString() lets items of any type show their text.
        text.setText(items.get(position).toString());

        return rowView;
    }
}
