package app.adapters;

import callback.SettingsHost;

import app.core.Prefs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obratra.android.R;

/**
 * Adapter showing a reminder of the current default theme.
 */

public class ReminderAdapter extends RecyclerView.Adapter
{
    private String TAG = "Kerbside." + ReminderAdapter.class.getSimpleName();
    private Context context;
    private SettingsHost listener;

    class ReminderViewHolder extends RecyclerView.ViewHolder
    {
        TextView label = null;
        Button button = null;

        // view holder, which represents a single item view in the list
        ReminderViewHolder(View itemView)
        {
            super(itemView);
            label = itemView.findViewById(R.id.reminder_title_text);
            button = itemView.findViewById(R.id.language_button);
            if (button != null) {
                button.setOnClickListener((view) -> { onButtonClicked(view); });
            }
        }

        // called when button is pressed
        private void onButtonClicked(View view)
        {
            if (listener != null)
                listener.setContents(SettingsHost.SettingsPage.DefaultTheme);
        }
    }

    // constructor
    public ReminderAdapter(Context context, SettingsHost listener)
    {
        this.context = context;
        this.listener = listener;
    }

    // returns the number of items in the list
    @Override
    public int getItemCount()
    {
        return 1;
    }

    // creates a new list item view holder
    @Override
    public ReminderViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_theme_reminder, parent, false);
        return new ReminderViewHolder(view);
    }

    // binds the text to the text labels
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindText((ReminderViewHolder)holder, position);
    }

    // binds the text to the text labels
    public void bindText(ReminderViewHolder viewHolder, int position)
    {
        if (viewHolder.label != null) {
            viewHolder.label.setText(context.getString(Prefs.getDefaultTheme(context).getLabelResId()));
        }
    }

}
