/*
 * Fills a spinner with quantities of one activatable permit: row n reads "n x length unit", for n
 * from 1 up to the permit's availableToUse, capped at 100. The backing array holds only the single
 * permit, so getCount overrides its size, and getView builds each label from the position instead
 * of from an array element.
 */
package app.adapters;

import com.obratra.android.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obratra.android.objects.ActivatablePermit;

public class AvailableDurationAdapter extends ArrayAdapter {
    private Context context;
    private ActivatablePermit permit;

    public AvailableDurationAdapter(Context context, int resourceID, ActivatablePermit permit) {
        super(context, resourceID, new ActivatablePermit[] { permit });

        this.context = context;
        this.permit = permit;
    }

    /**
     * Formats the duration string
     *
     * @param units The number of time units associated with the duration
     * @param durationType The duration type, such as `DAY`, `HOUR` or `MONTH`
     * @return The formatted duration string, or the duration type itself if it is not recognised
     */
    private String formatDuration(int units, String durationType) {
        // The match is case-insensitive. Units above 1 select the first resource of each pair, and
        // 1 or less selects the second.
        switch (durationType.toUpperCase()) {
            case "DAY":
                if (units > 1) {
                    return getContext().getString(R.string.option_days_singular);
                } else {
                    return getContext().getString(R.string.option_day_singular);
                }
            case "HOUR":
                if (units > 1) {
                    return getContext().getString(R.string.option_hours_singular);
                } else {
                    return getContext().getString(R.string.option_hour_singular);
                }
            case "MONTH":
                if (units > 1) {
                    return getContext().getString(R.string.option_months_singular);
                } else {
                    return getContext().getString(R.string.option_month_singular);
                }
        }

        return durationType;
    }

    public int getCount() {
        // Example: availableToUse 3 gives three rows, and 250 gives 100.
        return (permit.availableToUse < 100) ? permit.availableToUse : 100;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return this.getView(position, convertView, parent);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // A fresh row is inflated on every call; convertView is never reused.
        View row = inflater.inflate(R.layout.rowview_spinner, parent, false);

        TextView textView = row.findViewById(R.id.lblSpinnerText);

        // Converts the permit into a displayable string
        final String durationText = String.format(
            "%d x %d %s",
            (position + 1),
            permit.durationLength,
            this.formatDuration((position + 1), permit.durationType)
        );

        // With durationLength 2 and type HOUR, position 2 shows "3 x 2" followed by the unit text
        // for 3 units, because formatDuration gets the multiplier, not the length.
        textView.setText(durationText);

        return row;
    }
}
