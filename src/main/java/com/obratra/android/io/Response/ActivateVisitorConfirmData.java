/*
 * Server confirmation of a visitor activation, parsed from JSON and handed to the confirm screen
 * as a parcel extra. Only VRM is written to and read from the parcel, so result, resultDescription
 * and resultCode come back as empty strings after unparcelling.
 */
package com.obratra.android.io.Response;

import android.os.Parcel;
import android.os.Parcelable;

import app.data.ApiClient;

public class ActivateVisitorConfirmData extends StandardResponse implements Parcelable {

    public String VRM = "";

    public ActivateVisitorConfirmData() {
    }

    private ActivateVisitorConfirmData(Parcel in) {
        VRM = in.readString();
    }

    public static final Creator<ActivateVisitorConfirmData> CREATOR = new Creator<ActivateVisitorConfirmData>() {
        @Override
        public ActivateVisitorConfirmData createFromParcel(Parcel in) {
            return new ActivateVisitorConfirmData(in);
        }

        @Override
        public ActivateVisitorConfirmData[] newArray(int size) {
            return new ActivateVisitorConfirmData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(VRM);
    }

    public static ActivateVisitorConfirmData fromJSONString(String json) {
        try {
            return ApiClient.createGson().fromJson(json, ActivateVisitorConfirmData.class);
        } catch (Exception e) {
            return null;
        }
    }
}
