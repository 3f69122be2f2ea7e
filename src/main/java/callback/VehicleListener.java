/*
 * Callback that receives an added Vehicle or a request to refresh.
 */
package callback;

import com.obratra.android.objects.Vehicle;

public interface VehicleListener {
    void onVehicleAdded(Vehicle vehicle);
    void refresh();
}
