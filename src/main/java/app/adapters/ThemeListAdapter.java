/*
 * Lists every theme defined in Prefs.Theme, each row with its icon and label. The theme currently
 * saved as the default is marked with a dashed rounded background. Tapping a row passes its theme
 * to the listener; this adapter does not save anything itself.
 */
package app.adapters;

import callback.ThemeSelectionListener;

import app.core.Prefs;

import androidx.appcompat.content.res.AppCompatResources;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.obratra.android.R;

/**
 * Adapter class to populate theme list.
 */
public class ThemeListAdapter extends RecyclerView.Adapter
{
    private String TAG = "Kerbside." + ThemeListAdapter.class.getSimpleName();
    private Context context;
    private ThemeSelectionListener listener;
    private Prefs.Theme[] themes;

    // view holder, which represents a single item view in the list
    public class ThemeViewHolder extends RecyclerView.ViewHolder
    {
        public ConstraintLayout container = null;
        public ImageView icon = null;
        public TextView label = null;

        public ThemeViewHolder(View itemView)
        {
            super(itemView);
            container = itemView.findViewById(R.id.list_item);
            icon = itemView.findViewById(R.id.theme_icon);
            label = itemView.findViewById(R.id.theme_text);
        }
    }

    // constructor
    public ThemeListAdapter(Context context, ThemeSelectionListener listener)
    {
        // All enum constants, in declaration order, so a theme added to the enum appears without
        // further changes here.
        themes = Prefs.Theme.values();
        this.context = context;
        this.listener = listener;
    }

    // returns the number of items in the list
    @Override
    public int getItemCount()
    {
        return themes == null ? 0 : themes.length;
    }

    // creates a new list item view holder
    @Override
    public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_theme_list, parent, false);
        return new ThemeViewHolder(view);
    }

    // binds the text to the text labels
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindTheme((ThemeViewHolder)holder, position);
    }

    // binds the text to the text labels
    public void bindTheme(ThemeViewHolder viewHolder, int position)
    {
        final Prefs.Theme theme = themes[position];
        // The background is set in both branches. A recycled row that previously showed the
        // default theme therefore loses its dashed outline.
        if (viewHolder.container != null) {
            // The default theme is read from Prefs on every bind. After a change, only rebound
            // rows show the new default.
            if (theme == Prefs.getDefaultTheme(context))
                viewHolder.container.setBackground(AppCompatResources.getDrawable(context, R.drawable.shape_corner_radius_dashed));
            else
                viewHolder.container.setBackground(null);
        }
        if (viewHolder.icon != null) {
            Drawable icon = getThemeIcon(theme);
            // For a theme with no icon case, the icon view's background is left as it was.
            if (null != icon)
                viewHolder.icon.setBackground(icon);
        }
        if (viewHolder.label != null) {
            viewHolder.label.setText(context.getString(theme.getLabelResId()));
        }

        // The listener is attached again on each bind so that it captures the theme of this row,
        // not of a previous occupant of the recycled holder.
        viewHolder.itemView.setOnClickListener((view) -> { onThemeClicked(theme, view); });
    }

    // gets correct icon based on theme
    private Drawable getThemeIcon(Prefs.Theme theme)
    {
        // Only OSDefault, Light and Dark have icons. Any other constant falls through to null.
        switch (theme)
        {
            case OSDefault:
                return AppCompatResources.getDrawable(context, R.drawable.defaultmode);
            case Light:
                return AppCompatResources.getDrawable(context, R.drawable.lightmode);
            case Dark:
                return AppCompatResources.getDrawable(context, R.drawable.darkmode);
            default:
                return null;
        }
    }

    // called when theme is selected
    private void onThemeClicked(Prefs.Theme theme, View view)
    {
        if (null != listener)
            listener.onThemeSelected(theme);
    }
}
