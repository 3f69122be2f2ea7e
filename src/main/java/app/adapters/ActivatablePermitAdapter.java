/*
 * Supplies spinner rows for an array of ActivatablePermit, each showing the permit's
 * typeDescription. The closed spinner and its drop-down list both go through getView, so they
 * render the same single-text row.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obratra.android.R;
import com.obratra.android.objects.ActivatablePermit;

public class ActivatablePermitAdapter extends ArrayAdapter
{
    private Context context;
    private ActivatablePermit[] permits;

    public ActivatablePermitAdapter(Context context, int resource, ActivatablePermit[] permits) {
        super(context, resource, permits);
        this.context = context;
        this.permits = permits;

    }

    @Override
    public int getCount() {
        int result = 0;
        // A null array yields zero rows instead of failing; otherwise the count is the length of
        // the array given to the constructor.
        if (this.permits != null) { result = this.permits.length; }
        return result;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return this.getView(position, convertView, parent);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call, and the passed-in view is not reused.
        View newView = LayoutInflater.from(this.context).inflate(R.layout.item_permit_type_spinner, viewGroup, false);

        String permitTypeDescription = this.permits[i].typeDescription;

        TextView permitTypeText = newView.findViewById(R.id.permit_type_description);
        permitTypeText.setText(permitTypeDescription);

        return newView;
    }
}
