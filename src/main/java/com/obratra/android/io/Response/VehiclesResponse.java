/*
 * Decodes a JSON vehicle list through ApiClient's Gson. fromJSONString returns null whenever
 * parsing throws, and getVehicles hands back a new empty array when the Vehicles key was absent or
 * null.
 */
package com.obratra.android.io.Response;

import com.obratra.android.objects.Vehicle;

import com.google.gson.annotations.SerializedName;

import app.data.ApiClient;

public class VehiclesResponse extends StandardResponse {

    @SerializedName(value = "Vehicles")
    private Vehicle[] vehicles;

    public static VehiclesResponse fromJSONString(String strResponse) {
        try {
            return ApiClient.createGson().fromJson(strResponse, VehiclesResponse.class);
        } catch (Exception ex) {
            return null;
        }
    }

    public Vehicle[] getVehicles() {
        return vehicles == null ? new Vehicle[] {} : vehicles;
    }
}
