package com.obratra.android.io.Response;

import com.obratra.android.objects.Vehicle;

import h1.c_2;

import util.ApiClient;

public class VehiclesResponse extends StandardResponse {

    @c_2(value = "Vehicles")
    private Vehicle[] vehicles;

    public static VehiclesResponse fromJSONString(String strResponse) {
        try {
            return (VehiclesResponse) ApiClient.getGson().g(strResponse, VehiclesResponse.class);
        } catch (Exception ex) {
            return null;
        }
    }

    public Vehicle[] getVehicles() {
        return vehicles == null ? new Vehicle[] {} : vehicles;
    }
}
