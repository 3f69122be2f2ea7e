/*
 * Holds a display template (ID, button text, background image, update time and field details) that
 * ActiveItems attaches to stay items by matching templateID. Instances come from JSON through the
 * API client's Gson, or from a Parcel. writeToParcel and the Parcel constructor must use the same
 * field order: int ID, two strings, a long time, then a typed array of details.
 */
package com.obratra.android.objects;

import app.data.ApiClient;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class ActiveItemTemplate implements Parcelable {
    public int templateID = 0;
    public String buttonText = "";
    public String backgroundImage = "";
    public Date dateTimeUpdated = null;
    public ActiveItemTemplateDetails[] details = null;

    public ActiveItemTemplate(Parcel in) {
        this.templateID = in.readInt();
        this.buttonText = in.readString();
        this.backgroundImage = in.readString();
        long datetime = in.readLong();
        // -1 is the marker writeToParcel writes for a null update time, so it reads back as null.
        this.dateTimeUpdated = datetime == -1 ? null : new Date(datetime);
        // If the details array cannot be read, details is left null, which is also the default
        // when JSON omits it.
        try {
            this.details = in.createTypedArray(ActiveItemTemplateDetails.CREATOR);
        } catch (Exception e) {
            this.details = null;
        }
    }

    public static ActiveItemTemplate fromJSONString(String json) {
        try {
            // Any parse failure returns null instead of throwing, so callers must check the
            // result.
            return ApiClient.createGson().fromJson(json, ActiveItemTemplate.class);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.templateID);
        dest.writeString(this.buttonText);
        dest.writeString(this.backgroundImage);
        dest.writeLong(this.dateTimeUpdated  == null ?
                -1 : this.dateTimeUpdated.getTime());
        // A null details array is written as a null typed array, and createTypedArray turns it
        // back into null on reading.
        dest.writeTypedArray(this.details, flags);
    }

    public static final Parcelable.Creator<ActiveItemTemplate> CREATOR = new Parcelable
            .Creator<ActiveItemTemplate>() {
        @Override
        public ActiveItemTemplate createFromParcel(Parcel source) {
            return new ActiveItemTemplate(source);
        }

        @Override
        public ActiveItemTemplate[] newArray(int size) {
            return new ActiveItemTemplate[size];
        }
    };
}
