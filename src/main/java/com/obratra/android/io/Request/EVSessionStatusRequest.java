/*
 * Request carrying a stay ID and an EV session ID, parcelable through a nested CREATOR class held
 * in the static CREATOR field. Both ints default to 0 and are written stayID first, then
 * EVSessionID. The Parcel constructor reads them in that same order, so swapping the order on
 * either side would swap the two values.
 */
package com.obratra.android.io.Request;

import android.os.Parcel;
import android.os.Parcelable;

final public class EVSessionStatusRequest extends StandardRequest implements Parcelable {

    private int stayID = 0;
    private int EVSessionID = 0;

    @Override
    public int describeContents() {
        return 0;
    }

    public EVSessionStatusRequest() {
    }

    public final int getStayID() {
        return this.stayID;
    }

    public final void setStayID(int value) {
        this.stayID = value;
    }

    public final int getEVSessionID() {
        return this.EVSessionID;
    }

    public final void setEVSessionID(int value) {
        this.EVSessionID = value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.stayID);
        dest.writeInt(this.EVSessionID);
    }

    /**
     * Mirrors the write order: a parcel written with stayID 12 and EVSessionID 7 rebuilds exactly
     * those two values.
     */
    public EVSessionStatusRequest(Parcel source) {
        this();
        this.stayID = source.readInt();
        this.EVSessionID = source.readInt();
    }

    public static final class CREATOR implements Parcelable.Creator<EVSessionStatusRequest> {

        @Override
        public EVSessionStatusRequest createFromParcel(Parcel parcel) {
            return new EVSessionStatusRequest(parcel);
        }

        @Override
        public EVSessionStatusRequest[] newArray(int size) {
            return new EVSessionStatusRequest[size];
        }

        private CREATOR() {
        }
    }


    public static final CREATOR CREATOR = new CREATOR();
}
