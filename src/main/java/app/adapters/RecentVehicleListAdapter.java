/*
 * Lists vehicle IDs as a single-choice list: tapping a row makes its ID the selection and redraws
 * every row. bindVehicle highlights the row whose ID equals the selection with the Action colour
 * and a check icon. Callers read the choice with getSelectedVehicle; it starts empty unless the
 * three-argument constructor supplies one.
 */
package app.adapters;

import com.obratra.android.R;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class RecentVehicleListAdapter extends RecyclerView.Adapter {
    private String TAG = "ObraTra.RecentVehicleListAdapter";

    private Context context;
    private String[] vehicles;
    private String selectedVehicle = "";

    public class RecentVehicleViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public ImageView checkIcon;

        public RecentVehicleViewHolder(@NonNull View rowView) {
            super(rowView);

            this.nameText = rowView.findViewById(R.id.txtRecentVehicleID);
            this.checkIcon = rowView.findViewById(R.id.imgRecentVehicleCheckIcon);
        }
    }

    public RecentVehicleListAdapter(Context context, String[] vehicles) {
        this.context = context;
        this.vehicles = vehicles;
    }

    public RecentVehicleListAdapter(Context context, String[] vehicles, String selectedVehicle) {
        this.context = context;
        this.vehicles = vehicles;
        this.selectedVehicle = selectedVehicle;
    }

    private void selectVehicle(String vehicleID, View v) {
        this.selectedVehicle = vehicleID;                  // Update the selected vehicle
        this.notifyDataSetChanged();                            // Trigger redraw
    }

    @Override @NonNull public RecentVehicleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rowview_recent_vehicle_item, viewGroup, false);

        return new RecentVehicleViewHolder(v);
    }

    @Override public int getItemCount() {
        // vehicles must be non-null; unlike the other adapters, there is no empty fallback here.
        return vehicles.length;
    }

    public String getSelectedVehicle() { return this.selectedVehicle; }

    @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecentVehicleViewHolder vehicleHolder = (RecentVehicleViewHolder)holder;

        bindVehicle(vehicleHolder, position);
    }

    public void bindVehicle(RecentVehicleViewHolder holder, int position) {
        String vehicleID = this.vehicles[position];

        // The listener is rebound on every bind so that it captures the ID the row currently
        // shows.
        holder.itemView.setOnClickListener((v) -> {
            this.selectVehicle(vehicleID, v);
        });

        holder.nameText.setText(vehicleID);

        // The comparison is by string equality, so duplicate IDs in the array would all be
        // highlighted together.
        if (vehicleID.equals(this.selectedVehicle)) {
            holder.itemView.setBackgroundColor(this.context.getColor(R.color.Action));
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
            // INVISIBLE rather than GONE keeps the icon's space, so selected and unselected rows
            // lay out the same.
            holder.checkIcon.setVisibility(View.INVISIBLE);
        }
    }
}
