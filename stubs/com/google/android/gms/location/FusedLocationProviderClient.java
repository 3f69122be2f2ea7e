// Stand-in for Google Play services' FusedLocationProviderClient (the fused location provider needs Google Play
// services on a device, which does not run here): getLastLocation answers, as a real play-services-tasks Task,
// with the platform LocationManager's last known fix (GPS, then network, then passive provider), or null if it
// has none. A run sets the device's position through Robolectric's ShadowLocationManager.setLastKnownLocation.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Location> getLastLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER }) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                return Tasks.forResult(location);
            }
        }
        return Tasks.forResult(null);
    }
}
