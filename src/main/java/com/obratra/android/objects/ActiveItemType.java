/*
 * Describes an item type by code, description, activation type and recently activated vehicles. It
 * is parsed from JSON or carried between components in a Parcel, with the four fields written and
 * read in the same order. ActiveItems.getItemsForType picks stay items whose permitType equals
 * typeCode. The nested ActivationType enum pairs a numeric value with a label. No shown code
 * converts the activationType string into that enum.
 */
package com.obratra.android.objects;

import app.data.ApiClient;

import android.os.Parcel;
import android.os.Parcelable;

import com.obratra.android.io.Response.StandardResponse;

public class ActiveItemType extends StandardResponse implements Parcelable{
    public String typeCode = "";
    public String typeDescription = "";
    public String activationType = "";
    public String[] recentActivatedVehicles = null;

    public ActiveItemType(Parcel in) {
        this.typeCode = in.readString();
        this.typeDescription = in.readString();
        this.activationType = in.readString();
        // writeToParcel never writes a null array, so after a Parcel round trip this field is
        // non-null. That holds even when JSON left it null.
        this.recentActivatedVehicles = in.createStringArray();
    }

    public static ActiveItemType fromJSONString(String json) {
        try {
            return ApiClient.createGson().fromJson(json, ActiveItemType.class);
        } catch (Exception e) {
            // Any parse failure returns null instead of throwing.
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.typeCode);
        dest.writeString(this.typeDescription);
        dest.writeString(this.activationType);
        // A null array is replaced by an empty one, so the reading side gets zero vehicles rather
        // than null.
        dest.writeStringArray(this.recentActivatedVehicles == null ? new String[0] :
                this.recentActivatedVehicles);
    }

    public static final Creator<ActiveItemType> CREATOR = new Creator<ActiveItemType>() {
        @Override
        public ActiveItemType createFromParcel(Parcel source) {
            return new ActiveItemType(source);
        }

        @Override
        public ActiveItemType[] newArray(int size) {
            return new ActiveItemType[size];
        }
    };


    /**
     * Values for how an item type is activated.
     */
    public enum ActivationType {
        /**
         * Fixed pairs: STANDARD is 0 and VISITOR is 1. The label equals the constant's name in
         * both cases.
         */
        STANDARD(0, "STANDARD"),
        VISITOR(1, "VISITOR");
        // The label for this type.
        private final String label;
        // The value associated with the label.
        private final int value;

        ActivationType(int value, String label) {
            this.value = value;
            this.label = label;
        }

        /**
         * Returns the label for this activation type.
         * @return The label.
         */
        public String getLabel() {
            return this.label;
        }

        /**
         * Returns the numeric value for this activation type.
         * @return The value.
         */
        public int getValue() {
            return this.value;
        }
    }
}
