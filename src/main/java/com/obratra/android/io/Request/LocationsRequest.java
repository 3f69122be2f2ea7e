/*
 * Map query request holding centre coordinates, zoom level, the four edges of the visible region,
 * and type, culture and search text. checkForStays starts true.
 */
package com.obratra.android.io.Request;

public class LocationsRequest extends StandardRequest {

    public double latitude = 0.0;
    public double longitude = 0.0;
    public int zoomLevel = 0;
    public double visibleRegionTop = 0.0;
    public double visibleRegionBottom = 0.0;
    public double visibleRegionLeft = 0.0;
    public double visibleRegionRight = 0.0;
    public String requestType = "";
    public String cultureCode = "";
    public String searchText = "";
    public boolean checkForStays = true;

}
