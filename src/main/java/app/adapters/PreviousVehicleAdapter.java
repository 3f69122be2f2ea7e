/*
 * Shows a single switch bound to the boolean preference PREFERENCE_PREVIOUS_VEHICLE, which
 * defaults to true. Binding sets the switch from the stored value, and the listener attached once
 * in the holder's constructor writes each toggle back through savePreference.
 */
package app.adapters;

import callback.SettingsHost;

import app.core.Prefs;

import com.obratra.android.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class PreviousVehicleAdapter extends RecyclerView.Adapter {
    private String TAG = "ObraTra.PreviousVehicleAdapter";

    private Context context;
    private SettingsHost listener;

    public class PreviousVehicleViewHolder extends RecyclerView.ViewHolder {
        public Switch switchView = null;

        public PreviousVehicleViewHolder(@NonNull View rowView) {
            super(rowView);

            this.switchView = rowView.findViewById(R.id.swtPreviousVehicle);

            if (this.switchView != null) {
                // The listener is attached once per holder rather than per bind, since the one row
                // always stands for the same preference.
                this.switchView.setOnCheckedChangeListener((v, isChecked) -> {
                    this.onSwitchChanged(v, isChecked);
                });
            }
        }

        private void onSwitchChanged(CompoundButton v, boolean isChecked) {
            PreviousVehicleAdapter.this.savePreference(isChecked);
        }
    }

    public PreviousVehicleAdapter(Context context, SettingsHost listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Writes only when the new state differs from the stored one, using the same true default as
     * bindSwitch.
     */
    private void savePreference(boolean state) {
        boolean preferenceState = Prefs.getBooleanPreference(this.context, "PREFERENCE_PREVIOUS_VEHICLE", true);

        if (preferenceState != state) {
            Prefs.putBooleanPreference(this.context, "PREFERENCE_PREVIOUS_VEHICLE", state);
        }
    }

    @Override @NonNull
    public PreviousVehicleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_previous_vehicle_switch_item, viewGroup, false);

        return new PreviousVehicleViewHolder(v);
    }

    @Override public int getItemCount() {
        return 1; // This is a fixed sized list
    }

    @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PreviousVehicleViewHolder switchHolder = (PreviousVehicleViewHolder)holder;

        bindSwitch(switchHolder, position);
    }

    public void bindSwitch(PreviousVehicleViewHolder holder, int position) {
        boolean preferenceState = Prefs.getBooleanPreference(this.context, "PREFERENCE_PREVIOUS_VEHICLE", true);
        // setChecked fires the constructor's listener, but it passes the value just read, so
        // savePreference finds no difference and writes nothing.
        holder.switchView.setChecked(preferenceState);
    }
}
