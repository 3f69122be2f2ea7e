/*
 * A vehicle record that extends StandardResponse, can be built from JSON through ApiClient's Gson
 * instance, and is also Parcelable. Only vehicleID and the five text fields cross the Parcel, so
 * disableVehicle and enableVehicle come back false and this class writes none of
 * StandardResponse's state. findInArray looks vehicles up by ID, and toString() returns the
 * description.
 */
package com.obratra.android.objects;

import android.os.Parcel;
import android.os.Parcelable;

import app.data.ApiClient;

import com.obratra.android.io.Response.StandardResponse;

public class Vehicle extends StandardResponse implements Parcelable {
    public static final String VEHICLE_RESULT_CODE_ENABLE = "ENABLE";


    public int vehicleID = 0;
    public String VRM = "";
    public String vehicleMake = "";
    public String vehicleModel = "";
    public String vehicleColour = "";
    public String vehicleDescription = "";
    public boolean disableVehicle = false;
    public boolean enableVehicle = false;

    public Vehicle(){

    }

    /**
     * Reads in the same order as writeToParcel; fields that are not parcelled keep their initial
     * values.
     */
    private Vehicle(Parcel in) {
        vehicleID = in.readInt();
        VRM = in.readString();
        vehicleMake = in.readString();
        vehicleModel = in.readString();
        vehicleColour = in.readString();
        vehicleDescription = in.readString();
    }

    /**
     * Linear scan in which the first vehicle with a matching ID wins. A null array or no match
     * returns null, and the array elements must themselves be non-null.
     */
    public static Vehicle findInArray(Vehicle[] vehicles, int idToFind){
        if(vehicles == null){
            return null;
        }
        for(Vehicle vehicle : vehicles){
            if(vehicle.vehicleID == idToFind){
                return vehicle;
            }
        }
        return null;
    }
    public static final Creator<Vehicle> CREATOR = new Creator<Vehicle>() {
        @Override
        public Vehicle createFromParcel(Parcel in) {
            return new Vehicle(in);
        }

        @Override
        public Vehicle[] newArray(int size) {
            return new Vehicle[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(vehicleID);
        dest.writeString(VRM);
        dest.writeString(vehicleMake);
        dest.writeString(vehicleModel);
        dest.writeString(vehicleColour);
        dest.writeString(vehicleDescription);
    }

    @Override
    public String toString() {
        return vehicleDescription;
    }

    /**
     * Any exception during parsing, such as malformed JSON, is caught and turned into a null
     * return, so callers must check for null.
     */
    public static Vehicle fromJSONString(String string){
        Vehicle retVal;
        try {
            retVal = ApiClient.createGson().fromJson(string, Vehicle.class);
        }catch (Exception _ex){
            retVal = null;
        }
        return retVal;
    }
}
