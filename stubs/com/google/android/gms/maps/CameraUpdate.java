// Stand-in for Google Maps' CameraUpdate (play-services-maps needs Google Play services on a device, which
// does not run here): a camera move made by CameraUpdateFactory, applied by GoogleMap.moveCamera/animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;       // null: keep the camera's target
    private final float zoom;          // NaN: keep the camera's zoom
    private final LatLngBounds bounds; // not null: fit these bounds (with padding in pixels)
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this update, on a map area of the given size in dp. */
    CameraPosition apply(CameraPosition camera, double widthDp, double heightDp, float density) {
        if (bounds == null) {
            return CameraPosition.fromLatLngZoom(target != null ? target : camera.target, Float.isNaN(zoom) ? camera.zoom : zoom);
        }
        double west = Projection.x(bounds.southwest.longitude);
        double east = Projection.x(bounds.northeast.longitude);
        if (east < west) {
            east += 1.0;
        }
        double north = Projection.y(bounds.northeast.latitude);
        double south = Projection.y(bounds.southwest.latitude);
        double inset = 2.0 * padding / density;
        double zoomX = Math.log(Math.max(widthDp - inset, 1.0) / Projection.TILE_SIZE_DP / (east - west)) / Math.log(2.0);
        double zoomY = Math.log(Math.max(heightDp - inset, 1.0) / Projection.TILE_SIZE_DP / (south - north)) / Math.log(2.0);
        return CameraPosition.fromLatLngZoom(Projection.latLng((west + east) / 2.0, (north + south) / 2.0), (float) Math.min(zoomX, zoomY));
    }
}
