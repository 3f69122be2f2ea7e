// Stand-in for Google Maps' Projection (play-services-maps needs Google Play services on a device, which does
// not run here): a snapshot of the camera and the map area's size, answering the visible region by a plain
// Web-Mercator computation (the world is 256 dp wide at zoom 0 and doubles with each zoom level).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final double TILE_SIZE_DP = 256.0;
    private static final double MAX_LATITUDE = 85.05112878;

    private final CameraPosition camera;
    private final double widthDp;
    private final double heightDp;

    Projection(CameraPosition camera, double widthDp, double heightDp) {
        this.camera = camera;
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public VisibleRegion getVisibleRegion() {
        double worldDp = TILE_SIZE_DP * Math.pow(2.0, camera.zoom);
        double x = x(camera.target.longitude);
        double y = y(camera.target.latitude);
        double dx = widthDp / 2.0 / worldDp;
        double dy = heightDp / 2.0 / worldDp;
        LatLng nearLeft = latLng(x - dx, y + dy);
        LatLng nearRight = latLng(x + dx, y + dy);
        LatLng farLeft = latLng(x - dx, y - dy);
        LatLng farRight = latLng(x + dx, y - dy);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }

    /** Web-Mercator x of a longitude, as a fraction of the world's width (0 at 180° W). */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Web-Mercator y of a latitude, as a fraction of the world's height (0 at the top). */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    static LatLng latLng(double x, double y) {
        return new LatLng(Math.toDegrees(2.0 * Math.atan(Math.exp((0.5 - y) * 2.0 * Math.PI)) - Math.PI / 2.0), x * 360.0 - 180.0);
    }
}
