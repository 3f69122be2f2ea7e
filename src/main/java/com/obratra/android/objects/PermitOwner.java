/*
 * Holds a permit owner's member ID and contact details, and toString returns comboText so that
 * text is what displays it. Instances cross component boundaries as a Parcel, written as one int
 * followed by five strings.
 */
package com.obratra.android.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class PermitOwner implements Parcelable {
    public int memberID = 0;
    public String forename = "";
    public String surname = "";
    public String emailAddress = "";
    public String phone1 = "";
    public String comboText = "";

    @Override
    public String toString() {
        return comboText;
    }

    public static final Creator<PermitOwner> CREATOR = new Creator<PermitOwner>() {
        public PermitOwner createFromParcel(Parcel in) {
            return new PermitOwner(in);
        }

        public PermitOwner[] newArray(int size) {
            return new PermitOwner[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.memberID);
        dest.writeString(this.forename);
        dest.writeString(this.surname);
        dest.writeString(this.emailAddress);
        dest.writeString(this.phone1);
        dest.writeString(this.comboText);
    }

    /**
     * Reached only through CREATOR.
     */
    private PermitOwner(Parcel in) {
        this.memberID = in.readInt();
        this.forename = in.readString();
        this.surname = in.readString();
        this.emailAddress = in.readString();
        this.phone1 = in.readString();
        this.comboText = in.readString();
    }
}
