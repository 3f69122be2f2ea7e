/*
 * Callback that receives the selected Vehicle or a request to add one.
 */
package callback;

import com.obratra.android.objects.Vehicle;

public interface VehicleSelectionListener {
    void onVehicleSelected(Vehicle selectedVehicle);

    void onAddVehicleClicked();
}
