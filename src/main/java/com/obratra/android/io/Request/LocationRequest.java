/*
 * Request identifying a location by numeric ID and code, with ID 0 and an empty code by default.
 */
package com.obratra.android.io.Request;

public class LocationRequest extends StandardRequest {

    public int locationID = 0;
    public String locationCode = "";

}
