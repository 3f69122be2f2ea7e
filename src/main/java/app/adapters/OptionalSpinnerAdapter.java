package app.adapters;

import com.obratra.android.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * This class is essentially a basic ArrayAdapter but it has an empty string
 * added to the beginning of the array. This makes it an optional field in
 * the UI without the user having to select a value.
 */

public class OptionalSpinnerAdapter extends ArrayAdapter {
    private Context context;
    private ArrayList items = null;

    public OptionalSpinnerAdapter(Context context, int resourceID, ArrayList objects) {
        super(context, resourceID, objects);

        this.context = context;
        this.items = objects;

        if (this.items.size() == 0 || !((String)this.items.get(0)).equals("")) {
            this.items.add(0, "");
        }
    }

    public int getCount() {
        if (this.items == null) return 0;

        return this.items.size();
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);

        View row = inflater.inflate(R.layout.rowview_spinner, parent, false);

        TextView textView = row.findViewById(R.id.lblSpinnerText);

        CharSequence textStr = (CharSequence)this.items.get(position);
        textView.setText(textStr);

        return row;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);

        View row = inflater.inflate(R.layout.rowview_spinner, parent, false);

        TextView textView = row.findViewById(R.id.lblSpinnerText);

        CharSequence textStr = (CharSequence)this.items.get(position);
        textView.setText(textStr);

        return row;
    }
}
