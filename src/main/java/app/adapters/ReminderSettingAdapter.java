/*
 * Shows a single switch row bound to the boolean "PREFERENCE_REMINDER" stored through Prefs.
 * onCreateViewHolder inflates the row, and the holder's constructor attaches a check listener.
 * Each bind loads the stored value into the switch, using false when the value is absent. Toggling
 * the switch goes through updateReminder to saveReminderPreference, which writes back to Prefs.
 * The stored preference is the only shared state, and after a bind the switch always matches it.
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

import androidx.recyclerview.widget.RecyclerView;

import com.obratra.android.R;

public class ReminderSettingAdapter extends RecyclerView.Adapter {

    private SettingsHost listener = null;
    private Context context = null;
    private View view = null;

    private String tag = "ParkingApp.ReminderAdapter";

    public ReminderSettingAdapter(Context currentContext, SettingsHost currentListener, View currentView)
    {
        this.context = currentContext;
        this.listener = currentListener;
        this.view = currentView;
    }

    @Override
    public ReminderViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        Context currentContext = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(currentContext);

        // Inflate the layout
        View view = inflater.inflate(R.layout.item_reminder_setting, parent, false);
        ReminderViewHolder holder = new ReminderViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // RecyclerView passes in the generic holder type; the cast relies on onCreateViewHolder
        // always building a ReminderViewHolder.
        this.bindViewHolder((ReminderViewHolder) holder, position);
    }

    public void bindViewHolder(ReminderViewHolder holder, int position)
    {
        Boolean result = Prefs.getBooleanPreference(this.context, "PREFERENCE_REMINDER", Boolean.FALSE);
        // The check listener is already attached, so this setChecked fires it whenever the shown
        // state differs, sending the stored value straight back into saveReminderPreference.
        holder.reminderSwitch.setChecked(result);
    }

    public class ReminderViewHolder extends RecyclerView.ViewHolder {
        public Switch reminderSwitch = null;

        public ReminderViewHolder (View itemView) {
            super(itemView);
            this.reminderSwitch = itemView.findViewById(R.id.reminder_switch);

            // The listener is attached only when the inflated layout supplies reminder_switch.
            if (this.reminderSwitch != null)
            {
                this.reminderSwitch.setOnCheckedChangeListener((button, checked) -> { onCheckedChanged(button, checked); });
            }
        }

        private void onCheckedChanged(CompoundButton view, boolean checked)
        {
            ReminderSettingAdapter.this.updateReminder(checked);
        }
    }

    private void updateReminder(boolean checked)
    {
        this.saveReminderPreference(checked);
    }

    // Only writes the preference when the value actually changed
    private void saveReminderPreference(boolean checked)
    {
        Boolean currentSetting = Prefs.getBooleanPreference(this.context, "PREFERENCE_REMINDER", Boolean.FALSE);

        // currentSetting is unboxed here, so this compares values; it keeps the echo from
        // bindViewHolder, which hands back the stored value unchanged, from causing a write.
        if (currentSetting != checked)
        {
            Prefs.putBooleanPreference(this.context, "PREFERENCE_REMINDER", checked);
        }
    }

    @Override
    public int getItemCount() {
        // There is always exactly one row, the reminder switch.
        return 1;
    }
}
