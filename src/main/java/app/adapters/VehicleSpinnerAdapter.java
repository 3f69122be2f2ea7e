/*
 * An ArrayAdapter for a vehicle spinner whose first row is a hint and whose remaining rows list
 * the vehicles. getCount adds one row for the hint. getView maps position p to vehicles[p - 1] and
 * builds the text from the registration plus the description. The hint row shows a "no vehicles"
 * string when the array is empty and a "select vehicle" string otherwise. Drop-down rows reuse
 * getView.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obratra.android.R;
import com.obratra.android.objects.Vehicle;

public class VehicleSpinnerAdapter extends ArrayAdapter {

    private final Context context;
    private final Vehicle[] vehicles;

    public VehicleSpinnerAdapter(final Context context, final int resourceId, final Vehicle[] vehicles) {
        super(context, resourceId, vehicles);
        this.context = context;
        this.vehicles = vehicles;
    }

    // Position 0 is the hint row
    @Override
    public int getCount() {
        // For example, two vehicles give three rows, and a null array gives one.
        return vehicles != null ? (vehicles.length + 1) : 1;
    }

    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View rowView = inflater.inflate(R.layout.text_view_spinner, parent, false);

        // Position 0 becomes index -1, which selects the hint text below.
        final int vehicleIndex = position - 1;

        // A registration "AB1" with description "Red van" renders as "AB1 Red van". With an empty
        // description it renders as "AB1", without a trailing space.
        final String vehicleText = vehicleIndex >= 0 ?
                String.format(
                        "%s%s",
                        vehicles[vehicleIndex].VRM,
                        vehicles[vehicleIndex].vehicleDescription.isEmpty() ? "" : " " + vehicles[vehicleIndex].vehicleDescription)
                : (vehicles.length == 0 ? context.getString(R.string.hintNoVehicles) : context.getString(R.string.hintSelectVehicle));

        final TextView text = rowView.findViewById(R.id.textViewSpinner);
        // The text is only set if the layout contains the text view.
        if (text != null) {
            text.setText(vehicleText);
        }

        return rowView;
    }
}
