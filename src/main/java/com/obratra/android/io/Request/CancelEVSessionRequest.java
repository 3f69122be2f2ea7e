/*
 * Request carrying one stay ID, made parcelable so it can be passed between Android components. A
 * nested CREATOR class is instantiated once into the static field named CREATOR, which the
 * Parcelable mechanism looks up. The Parcel constructor reads back the single int that
 * writeToParcel writes.
 */
package com.obratra.android.io.Request;

import android.os.Parcel;
import android.os.Parcelable;

final public class CancelEVSessionRequest extends StandardRequest implements Parcelable {

    private int stayID = 0;

    @Override
    public int describeContents() {
        return 0;
    }

    public CancelEVSessionRequest() {
    }

    public final int getStayID() {
        return this.stayID;
    }

    public final void setStayID(int value) {
        this.stayID = value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.stayID);
    }

    /**
     * Runs the no-argument constructor first, then overwrites stayID from the parcel.
     */
    public CancelEVSessionRequest(Parcel source) {
        this();
        this.stayID = source.readInt();
    }

    public static final class CREATOR implements Parcelable.Creator<CancelEVSessionRequest> {

        @Override
        public CancelEVSessionRequest createFromParcel(Parcel parcel) {
            return new CancelEVSessionRequest(parcel);
        }

        @Override
        public CancelEVSessionRequest[] newArray(int size) {
            return new CancelEVSessionRequest[size];
        }

        private CREATOR() {
        }
    }


    public static final CREATOR CREATOR = new CREATOR();
}
