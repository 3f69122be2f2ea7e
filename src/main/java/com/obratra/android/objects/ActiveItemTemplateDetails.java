/*
 * Describes one field of an item template: where its value comes from, its type, its style strings
 * and its label. Gson maps the capitalised JSON keys through SerializedName. The Parcel
 * constructor reads in the same order that writeToParcel writes: source, type, style array, label,
 * then label style. getFieldType turns the stored type string into a FieldType by a
 * case-insensitive match.
 */
package com.obratra.android.objects;

import app.data.ApiClient;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ActiveItemTemplateDetails implements Parcelable {
    @SerializedName(value = "FieldSource")
    public String fieldSource;
    @SerializedName(value = "FieldType")
    private final String fieldType;
    @SerializedName(value = "FieldStyle")
    public String[] fieldStyle;
    @SerializedName(value = "Label")
    public String label;
    @SerializedName(value = "LabelStyle")
    public String labelStyle;

    public ActiveItemTemplateDetails(Parcel in) {
        this.fieldSource = in.readString();
        this.fieldType = in.readString();
        // An unreadable style array becomes an empty array rather than null.
        try {
            this.fieldStyle = in.createStringArray();
        } catch (Exception e) {
            this.fieldStyle = new String[0];
        }
        this.label = in.readString();
        this.labelStyle = in.readString();
    }

    public static ActiveItemTemplateDetails fromJSONString(String json) {
        // Unlike the other fromJSONString methods, this one lets a parse exception reach the
        // caller.
        return ApiClient.createGson().fromJson(json, ActiveItemTemplateDetails.class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public FieldType getFieldType() {
        // Returns null when the string matches no constant. For example, "barcode_qr" gives
        // BARCODE_QR, but "QR" gives null.
        return FieldType.fromString(this.fieldType);
    }

    @Override
    public String toString() {
        // Produces JSON of the fields, keyed by their SerializedName values.
        return ApiClient.createGson().toJson(this);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.fieldSource);
        dest.writeString(this.fieldType);
        dest.writeStringArray(this.fieldStyle);
        dest.writeString(this.label);
        dest.writeString(this.labelStyle);
    }

    public static final Parcelable.Creator<ActiveItemTemplateDetails> CREATOR = new Parcelable
            .Creator<ActiveItemTemplateDetails>() {
        @Override
        public ActiveItemTemplateDetails createFromParcel(Parcel source) {
            return new ActiveItemTemplateDetails(source);
        }

        @Override
        public ActiveItemTemplateDetails[] newArray(int size) {
            return new ActiveItemTemplateDetails[size];
        }
    };

    public enum FieldType {
        TEXT("TEXT"),
        /**
         * The matching string differs from the constant name here ("ITEMSTATUSBLOCK"), so lookups
         * must use the name field, not Enum.name().
         */
        ITEM_STATUS_BLOCK("ITEMSTATUSBLOCK"),
        BARCODE_QR("BARCODE_QR"),
        BARCODE_EAN("BARCODE_EAN"),
        BARCODE_128("BARCODE_128"),
        BARCODE_39("BARCODE_39"),
        BARCODE_UPC("BARCODE_UPC");
        private final String name;

        private FieldType(String name) {
            this.name = name;
        }

        /**
         * A linear scan. A null typeName matches nothing, because equalsIgnoreCase(null) is false,
         * so it yields null.
         */
        public static FieldType fromString(String typeName) {
            for (FieldType type : FieldType.values()) {
                if (type.name.equalsIgnoreCase(typeName)) {
                    return type;
                }
            }
            return null;
        }
    }
}
