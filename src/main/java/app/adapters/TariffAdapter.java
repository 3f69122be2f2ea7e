/*
 * A spinner adapter for tariffs: row 0 is a fixed "choose a tariff" prompt, and each later row
 * shows one Tariff's display text. The constructor gives every Tariff the context and the
 * extending flag. getView and getDropDownView build their rows the same way.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obratra.android.R;
import com.obratra.android.objects.Tariff;

import java.util.List;

public class TariffAdapter extends ArrayAdapter {
    /**
     * The field is static, so every TariffAdapter shares one context, and the placeholder's text
     * comes from whichever constructor ran last.
     */
    private static Context context;
    private List tariffs;
    private boolean extending;
    private boolean detailed;
    public static Object placeholder = new Object () {
        @Override
        public String toString() { return context.getString(R.string.tariff_choose_prompt); }
    };

    public TariffAdapter(@NonNull Context context, int resource, @NonNull List tariffs, boolean detailed) {
        this(context, resource, tariffs, false, detailed);
    }

    public TariffAdapter(@NonNull Context context, int resource, @NonNull List tariffs, boolean extending, boolean detailed) {
        super(context, resource, tariffs);
        this.context = context;
        this.tariffs = tariffs;
        this.extending = extending;
        this.detailed = detailed;
        for (Object obj : tariffs) {
            ((Tariff)obj).context = this.context;
            ((Tariff)obj).extending = this.extending;
        }
    }

    @Override
    public int getCount() {
        // One extra row for the placeholder. For example, 3 tariffs give 4 rows, and position 2
        // shows tariffs.get(1).
        return tariffs.size() + 1;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A new row view is inflated on every call; convertView is never reused.
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_tariff, parent, false);
        TextView text = view.findViewById(R.id.tariff_name_text);
        if (position == 0)
            text.setText(placeholder.toString());
        else {
            Tariff tariff = (Tariff)tariffs.get(position - 1);
            text.setText(tariff.displayText(detailed));
        }
        return view;
    }
}
