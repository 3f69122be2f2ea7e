/*
 * Callback contract that takes a chosen Location for stay or location selection, and an ActiveItem
 * when it is cancelled or its stay is extended.
 */
package callback;

import com.obratra.android.objects.ActiveItem;
import com.obratra.android.objects.Location;

public interface ActiveItemListener {
    void onStaySelected(Location location);

    void onLocationSelected(Location location);

    void onEVCancelled(ActiveItem activeItem);

    void onStayExtendClicked(ActiveItem activeItem);

    void onStayCancelled(ActiveItem activeItem);
}
