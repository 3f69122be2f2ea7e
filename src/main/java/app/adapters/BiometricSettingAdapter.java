/*
 * A RecyclerView adapter with exactly one row: a switch that shows and edits a stored boolean
 * preference under the key "PREFERENCE_BIOMETRIC_CHECK", which defaults to false.
 * onCreateViewHolder inflates the row, and the holder attaches a checked-change listener to the
 * switch once. onBindViewHolder reads the preference into the switch. Each toggle goes through
 * saveBiometricPreference, which writes the new value back.
 */
package app.adapters;

import callback.SettingsHost;

import app.core.Prefs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.jetbrains.annotations.NotNull;

import com.obratra.android.R;

public class BiometricSettingAdapter extends RecyclerView.Adapter {

	private String TAG = "ObraTra.BiometricSettingAdapter";

	private Context context;
	private SettingsHost settings;
	private View view;
	
	public BiometricSettingAdapter(Context context, SettingsHost settings, View view) {
		this.context = context;
		this.settings = settings;
		this.view = view;
	}
	
	// Stores the switch state only when it differs from the saved value
	private void saveBiometricPreference(BiometricSwitchHolder holder, boolean enabled) {
		final boolean saved = Prefs.getBooleanPreference(context, "PREFERENCE_BIOMETRIC_CHECK", false);
		// When bindSwitch calls setChecked, any listener call it causes carries the value just
		// read, so this comparison skips a redundant write.
		if (saved != enabled) {
			Prefs.putBooleanPreference(context, "PREFERENCE_BIOMETRIC_CHECK", enabled);
		}
	}
	
	public class BiometricSwitchHolder extends RecyclerView.ViewHolder {
		
		public Switch biometricSwitch = null;

		public BiometricSwitchHolder(View v) {
			super(v);
			
			biometricSwitch = v.findViewById(R.id.switchBiometrics);
			if (biometricSwitch != null) {
				// The listener is attached once, when the holder is created, not on every bind. A
				// layout without the switch id gets no listener.
				biometricSwitch.setOnCheckedChangeListener((button, enabled) -> onSwitchChanged(button, enabled));
			}
		}
		
		private void onSwitchChanged(CompoundButton switchButton, boolean enabled) {
			saveBiometricPreference(this, enabled);
		}
	}
	
	@Override
	public int getItemCount() {
		// The count is fixed at one, so position is always 0.
		return 1;
	}
	
	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		// The cast holds because onCreateViewHolder only ever returns BiometricSwitchHolder.
		bindSwitch((BiometricSwitchHolder)holder, position);
	}
	
	public void bindSwitch(BiometricSwitchHolder holder, int position) {
		// The position is ignored. Reading with a default of false shows the switch off until a
		// value has been stored.
		holder.biometricSwitch.setChecked(Prefs.getBooleanPreference(context, "PREFERENCE_BIOMETRIC_CHECK", false));
	}
	
	@NotNull
	@Override
	public BiometricSettingAdapter.BiometricSwitchHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
		View settingsView = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_biometric_setting, parent, false);
		return new BiometricSettingAdapter.BiometricSwitchHolder(settingsView);
	}
}
