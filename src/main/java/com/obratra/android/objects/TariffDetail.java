/*
 * One row of a tariff board: heading, duration text, price and optional description, parcelled as
 * four strings. getTariffPriceOrDescription() shows priceDescription when it is non-empty and
 * otherwise the price formatted by DateFormats.formatPounds.
 */
package com.obratra.android.objects;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.DateFormats;

import java.math.BigDecimal;

public class TariffDetail implements Parcelable {

    public String heading = "";
    public String duration = "";
    public BigDecimal tariffValue = new BigDecimal(0);
    public String priceDescription = "";

    /**
     * tariffValue travels as its toString text and is rebuilt with new BigDecimal(String), which
     * keeps the original scale, so a value such as 2.50 stays 2.50.
     */
    protected TariffDetail(Parcel in) {
        heading = in.readString();
        duration = in.readString();
        tariffValue = new BigDecimal(in.readString());
        priceDescription = in.readString();
    }

    public static final Creator<TariffDetail> CREATOR = new Creator<TariffDetail>() {
        @Override
        public TariffDetail createFromParcel(Parcel in) {
            return new TariffDetail(in);
        }

        @Override
        public TariffDetail[] newArray(int size) {
            return new TariffDetail[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(heading);
        dest.writeString(duration);
        dest.writeString(tariffValue.toString());
        dest.writeString(priceDescription);
    }

    /**
     * Both a null and an empty description fall back to the formatted tariffValue.
     */
    public String getTariffPriceOrDescription(){
        if(priceDescription == null){
            return DateFormats.formatPounds(tariffValue);
        }else if(!priceDescription.isEmpty()) {
            return priceDescription;
        }else{
            return DateFormats.formatPounds(tariffValue);
        }
    }
}
