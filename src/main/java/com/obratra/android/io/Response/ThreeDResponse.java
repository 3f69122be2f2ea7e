/*
 * Carries six strings mapped to the JSON keys SessionData, CRes, PARes, MD, PaymentID and
 * PaymentHash, and makes them Parcelable so the object can travel in an Intent or Bundle between
 * Android components. Gson fills the private fields by reflection, and the setters overwrite them
 * later. The Parcel constructor and writeToParcel must keep the same field order, and the nested
 * CREATOR rebuilds instances through that constructor.
 */
package com.obratra.android.io.Response;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.google.gson.annotations.SerializedName;

public final class ThreeDResponse
implements Parcelable
{
    public static final CREATOR CREATOR = new CREATOR(null);

    @SerializedName(value = "SessionData")
    private String sessionData = "";
    @SerializedName(value = "CRes")
    private String CRes = "";
    @SerializedName(value = "PARes")
    private String PARes = "";
    @SerializedName(value = "MD")
    private String MD = "";

    @SerializedName(value = "PaymentID")
    private String paymentID = "";
    @SerializedName(value = "PaymentHash")
    private String paymentHash = "";


    /**
     * Zero means the parcelled form holds no file descriptors or other special objects.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public final String getCRes() {
        return this.CRes;
    }

    public final String getMD() {
        return this.MD;
    }

    public final String getPARes() {
        return this.PARes;
    }

    public final String getPaymentHash() {
        return this.paymentHash;
    }

    public final String getPaymentID() {
        return this.paymentID;
    }

    public final String getSessionData() {
        return this.sessionData;
    }

    /**
     * Kotlin's Intrinsics check throws at once when value is null, so none of the six setters can
     * store a null.
     */
    public final void setCRes(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.CRes = value;
    }

    public final void setMD(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.MD = value;
    }

    public final void setPARes(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.PARes = value;
    }

    public final void setPaymentHash(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.paymentHash = value;
    }

    public final void setPaymentID(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.paymentID = value;
    }

    public final void setSessionData(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.sessionData = value;
    }

    @Override
    public void writeToParcel(Parcel parcel, int n) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        parcel.writeString(this.sessionData);
        parcel.writeString(this.CRes);
        parcel.writeString(this.PARes);
        parcel.writeString(this.MD);
        parcel.writeString(this.paymentID);
        parcel.writeString(this.paymentHash);
    }

    /**
     * Reads in writeToParcel's order and is called only through CREATOR.createFromParcel, or
     * directly by callers holding a Parcel.
     */
    public ThreeDResponse(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");

        this.sessionData = String.valueOf(parcel.readString());
        this.CRes = String.valueOf(parcel.readString());
        this.PARes = String.valueOf(parcel.readString());
        this.MD = String.valueOf(parcel.readString());
        this.paymentID = String.valueOf(parcel.readString());
        this.paymentHash = String.valueOf(parcel.readString());
    }

    public ThreeDResponse() {
    }

    /**
     * Android finds this static CREATOR field by name to rebuild instances from a Parcel. The
     * constructor taking a DefaultConstructorMarker ignores its argument and just delegates to the
     * private one.
     */
    public static final class CREATOR
            implements Parcelable.Creator<ThreeDResponse> {
        public CREATOR(DefaultConstructorMarker marker) {
            this();
        }

        private CREATOR() {
        }

        @Override
        public ThreeDResponse createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new ThreeDResponse(parcel);
        }

        @Override
        public ThreeDResponse[] newArray(int n) {
            return new ThreeDResponse[n];
        }
    }


}
