/*
 * Adapts a Location into a map clustering item. The position comes from its coordinates, the title
 * reads "name (code)", and the snippet is always empty.
 */
package com.obratra.android.objects;

import com.google.android.gms.maps.model.LatLng;

import com.google.maps.android.clustering.ClusterItem;

public class ObraTraClusterItem implements ClusterItem {
    public Location location = null;
    public boolean selected = false;
    private LatLng mPosition;
    private String mTitle = "";
    private String mSnippet = "";

    /**
     * Leaves location null and the title empty; only the position is set.
     */
    public ObraTraClusterItem(double lat, double lng) {
        mPosition = new LatLng(lat, lng);
    }

    public ObraTraClusterItem(Location location) {
        this.location = location;
        mPosition = new LatLng(this.location.latitude, this.location.longitude);
        mTitle = String.format("%s (%s)", this.location.locationName, this.location.locationCode);
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getSnippet() {
        return mSnippet;
    }

    /**
     * Returns 0 for every item.
     */
    public Float getZIndex() {
        return 0f;
    }
}
