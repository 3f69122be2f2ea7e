/*
 * Asks the fused location provider for the last known location and hands it to the caller's
 * listener. Without fine or coarse location permission, the listener gets null at once. It also
 * gets null when the provider has no cached fix. Any exceptions are swallowed, and in those cases
 * the listener is never called.
 */
package app.core;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;

public abstract class LocationHelper {
    public static final LatLng DEFAULT_LOCATION = new LatLng(52.672566, 1.040434);

    public static void fetchLocation(Activity activity, OnSuccessListener<Location> listener) {
        if (activity == null) {
            return;
        }

        FusedLocationProviderClient locationProviderClient;
        try {
            locationProviderClient = LocationServices.getFusedLocationProviderClient(activity);
        } catch (Exception e) {
            e.getMessage();
            return;
        }

        try {
            // Either permission is enough; only when both are missing does the listener get null.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // permission not granted
                listener.onSuccess(null);
                return;
            }

            // Registering with the activity removes the listener automatically when that activity
            // stops.
            locationProviderClient.getLastLocation().addOnSuccessListener(activity, listener);
        } catch (Exception e) {
            e.getMessage();
        }
    }
}
