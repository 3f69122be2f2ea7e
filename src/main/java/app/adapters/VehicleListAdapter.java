/*
 * A RecyclerView adapter listing vehicles under a fixed "add vehicle" row. Position 0 always uses
 * the add layout, and positions 1..n map to vehicles[position - 1]. Each vehicle row shows its
 * registration, make, model and colour, hiding any field that is null. Tapping a vehicle row calls
 * listener.onVehicleSelected with that vehicle. Tapping the add row calls
 * listener.onAddVehicleClicked.
 */
package app.adapters;

import callback.VehicleSelectionListener;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.jetbrains.annotations.NotNull;

import com.obratra.android.R;
import com.obratra.android.objects.Vehicle;

public class VehicleListAdapter extends RecyclerView.Adapter {

	/**
	 * These are arbitrary distinct view-type ids. They are only compared against each other in
	 * getItemViewType and onCreateViewHolder.
	 */
	private final int TYPE_ADD = 123;
	private final int TYPE_VEHICLE = 345;
	private String TAG = "ObraTra.VehicleListAdapter";
	private Context context;
	private Vehicle[] vehicles;
	private boolean showAddButton = false;
	private VehicleSelectionListener listener;
	
	public VehicleListAdapter(Context context, Vehicle[] vehicles, boolean showAddButton, VehicleSelectionListener listener) {
		this.context = context;
		this.vehicles = vehicles;
		this.showAddButton = showAddButton;
		this.listener = listener;
	}
	
	public class VehicleHolder extends RecyclerView.ViewHolder {
		/**
		 * Any of these is null if the inflated layout lacks the matching id. onBindViewHolder
		 * checks each before use.
		 */
		public TextView plateText, makeText, modelText, colourText;
		public VehicleHolder(View v) {
			super(v);
			plateText = v.findViewById(R.id.textVRM);
			makeText = v.findViewById(R.id.textVehicleMake);
			modelText = v.findViewById(R.id.textVehicleModel);
			colourText = v.findViewById(R.id.textVehicleColour);
		}
	}
	
	public class AddVehicleHolder extends RecyclerView.ViewHolder {
		public Button addButton;
		public AddVehicleHolder(View v) {
			super(v);
			addButton = v.findViewById(R.id.buttonAddVehicle);
		}
	}
	
	/**
	 * With a null listener, taps are silently ignored.
	 */
	private void onVehicleClick(Vehicle vehicle, View view) {
		if (listener != null) {
			listener.onVehicleSelected(vehicle);
		}
	}
	
	private void onAddClick(View view) {
		if (listener != null) {
			listener.onAddVehicleClicked();
		}
	}
	
	// One extra row at the top for the add-vehicle button
	@Override
	public int getItemCount() {
		// A null array still yields the add row alone.
		if (vehicles == null) {
			return 1;
		}
		// For example, 3 vehicles give 4 rows: the add row at 0 and vehicles at 1 to 3.
		return vehicles.length + 1;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Only position 0 is the add row. Every other position is treated as a vehicle.
		if (position == 0) {
			return TYPE_ADD;
		} else {
			return TYPE_VEHICLE;
		}
	}
	
	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		
		if (holder instanceof VehicleListAdapter.VehicleHolder) {
			VehicleHolder vehicleHolder = (VehicleHolder) holder;
			// The index is shifted by one for the add row, so position 1 reads vehicles[0].
			Vehicle vehicle = this.vehicles[position - 1];
			
			if (vehicleHolder.plateText != null) {
				// VISIBLE is set explicitly because a recycled holder may have been set to GONE
				// for an earlier vehicle with a null field.
				if (vehicle.VRM != null) {
					vehicleHolder.plateText.setText(vehicle.VRM);
					vehicleHolder.plateText.setVisibility(View.VISIBLE);
				} else {
					vehicleHolder.plateText.setVisibility(View.GONE);
				}
			}

			if (vehicleHolder.makeText != null) {
				if (vehicle.vehicleMake != null) {
					vehicleHolder.makeText.setText(vehicle.vehicleMake);
					vehicleHolder.makeText.setVisibility(View.VISIBLE);
				} else {
					vehicleHolder.makeText.setVisibility(View.GONE);
				}
			}

			if (vehicleHolder.modelText != null) {
				if (vehicle.vehicleModel != null) {
					vehicleHolder.modelText.setText(vehicle.vehicleModel);
					vehicleHolder.modelText.setVisibility(View.VISIBLE);
				} else {
					vehicleHolder.modelText.setVisibility(View.GONE);
				}
			}

			if (vehicleHolder.colourText != null) {
				if (vehicle.vehicleColour != null) {
					vehicleHolder.colourText.setText(vehicle.vehicleColour);
					vehicleHolder.colourText.setVisibility(View.VISIBLE);
				} else {
					vehicleHolder.colourText.setVisibility(View.GONE);
				}
			}

			// The click listener is rebound on each bind so a recycled row reports the vehicle it
			// now shows, not one it showed earlier.
			vehicleHolder.itemView.setOnClickListener((v) -> onVehicleClick(vehicle, v));
		}
		
		if (holder instanceof AddVehicleHolder) {
			holder.itemView.setOnClickListener((v) -> onAddClick(v));
		}
	}
	
	@NotNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
		// Unknown view types fall back to the vehicle layout, so a holder is always returned.
		switch (viewType) {
			case TYPE_ADD: {
				final View addView = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_vehicle_add, parent, false);
				return new AddVehicleHolder(addView);
			}
			case TYPE_VEHICLE: {
				final View vehicleView = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_vehicle_list, parent, false);
				return new VehicleHolder(vehicleView);
			}
			default: {
				final View vehicleView = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_vehicle_list, parent, false);
				return new VehicleHolder(vehicleView);
			}
		}
	}
}
