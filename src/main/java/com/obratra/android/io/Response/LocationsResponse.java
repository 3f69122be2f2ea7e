/*
 * Response listing locations and the IDs of locations with an active stay. Besides parsing, it
 * filters the locations flagged for the map and builds a Google Maps camera update around them and
 * the device. getShowOnMapLocations returns null only when locations is null. getCentrePosition
 * also returns null for an empty array.
 */
package com.obratra.android.io.Response;

import app.data.ApiClient;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.obratra.android.objects.Location;

import java.util.ArrayList;

public class LocationsResponse extends StandardResponse {

    public Location[] locations = null;
    public int[] activeStayLocationIDs = null;
    public String requestType = "";

    public LocationsResponse() {
    }

    public Location[] getShowOnMapLocations() {
        if (locations == null) return null;
        ArrayList<Location> shown = new ArrayList<>();
        for (Location location : locations) {
            // showOnMap is a Boolean, so null counts as hidden; Boolean.TRUE.equals avoids
            // unboxing a null.
            if (Boolean.TRUE.equals(location.showOnMap)) shown.add(location);
        }
        return shown.toArray(new Location[0]);
    }

    /**
     * Camera update that shows the device position and the listed locations (null when there are none);
     * with keepZoom it only moves the centre.
     */
    public CameraUpdate getCentrePosition(android.location.Location deviceLocation, int padding, boolean keepZoom) {
        if (locations == null || locations.length == 0) return null;
        LatLngBounds.Builder builder = LatLngBounds.builder();
        // deviceLocation must not be null. The device is always included, so a device at
        // (51.0,-1.0) and one location at (52.0,0.0) give bounds centred on (51.5,-0.5).
        builder.include(new LatLng(deviceLocation.getLatitude(), deviceLocation.getLongitude()));
        for (Location location : locations) {
            builder.include(new LatLng(location.latitude, location.longitude));
        }
        LatLngBounds bounds = builder.build();
        if (keepZoom) return CameraUpdateFactory.newLatLng(bounds.getCenter());
        // padding is in pixels inside the map's edges.
        return CameraUpdateFactory.newLatLngBounds(bounds, padding);
    }

    public static LocationsResponse fromJSONString(String json) {
        try {
            return ApiClient.createGson().fromJson(json, LocationsResponse.class);
        } catch (Exception e) {
            return null;
        }
    }
}
