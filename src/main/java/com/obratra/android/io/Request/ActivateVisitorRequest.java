/*
 * Carries the fields of an activate-visitor request and can be written to and rebuilt from an
 * Android Parcel. writeToParcel and the private Parcel constructor handle the seven fields in the
 * same order, with ints and strings interleaved. CREATOR rebuilds instances from that stream.
 */
package com.obratra.android.io.Request;

import android.os.Parcel;
import android.os.Parcelable;

public class ActivateVisitorRequest extends StandardRequest implements Parcelable {

    public int extendStayID = 0;
    public int permitTypeID = 0;
    public int permitDurationID = 0;
    public int durationCount = 0;
    public String VRM = "";

    public int startDate = 0;
    public String startTime = "";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(extendStayID);
        dest.writeInt(permitTypeID);
        dest.writeInt(permitDurationID);
        dest.writeInt(durationCount);
        dest.writeString(VRM);
        dest.writeInt(startDate);
        dest.writeString(startTime);
    }

    public ActivateVisitorRequest() {
    }

    /**
     * Reads must follow the write order exactly; a reordered or added field on one side shifts
     * every later value.
     */
    private ActivateVisitorRequest(Parcel in) {
        extendStayID    = in.readInt();
        permitTypeID    = in.readInt();
        permitDurationID = in.readInt();
        durationCount = in.readInt();
        VRM = in.readString();
        startDate = in.readInt();
        startTime = in.readString();
    }

    public static final Parcelable.Creator<ActivateVisitorRequest> CREATOR = new Parcelable.Creator<ActivateVisitorRequest>() {

        @Override
        public ActivateVisitorRequest createFromParcel(Parcel source) {
            return new ActivateVisitorRequest(source);
        }

        @Override
        public ActivateVisitorRequest[] newArray(int size) {
            return new ActivateVisitorRequest[size];
        }

    };

}
