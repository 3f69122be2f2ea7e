// Stand-in for Google Maps' OnMapReadyCallback (play-services-maps needs Google Play services on a device,
// which does not run here): SupportMapFragment.getMapAsync hands it the stand-in GoogleMap.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
