/*
 * Represents one electric-vehicle charger whose private fields are reached through getters and
 * setters, and which passes between components as a Parcelable. The three status helpers share one
 * mapping of chargerStatus: "OCCUPIED", "AVAILABLE", and anything else, including the empty
 * default, which counts as in use. Setters for string fields reject null through Kotlin Intrinsics
 * checks, so strings stay non-null after construction. writeToParcel and the Parcel constructor
 * must list the fields in the same order and with the same types.
 */
package com.obratra.android.objects;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.obratra.android.R;

import androidx.appcompat.content.res.AppCompatResources;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Date;
import java.util.Locale;

public final class EVCharger implements Parcelable {
    private int             EVChargerID;
    private int             locationID;
    private int             externalStationID;
    private String          deepLinkID;
    private String          chargerName;
    private String          chargerDisplayName;
    private String          cultureID;
    private String          chargerStatus;
    private Date            dateTimeStatus;
    private String          maxPower;
    private double          costPerUnit;
    private int             maxUnits;
    private Date            dateTimeLogged;
    private boolean         disabled;
    private Date            dateTimeDisabled;
    /**
     * Kept apart from chargerStatus, so setting one never updates the other.
     */
    private boolean         isAvailable;

    /**
     * The shared instance is built through the public marker constructor, which ignores its
     * argument and delegates to the private one.
     */
    public static final CREATOR CREATOR = new CREATOR(null);
    public static final class CREATOR implements Parcelable.Creator<EVCharger> {
        private CREATOR() {
        }

        public CREATOR(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public EVCharger createFromParcel(Parcel parcel) {
            // Throws if parcel is null, naming the parameter in the message.
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new EVCharger(parcel);
        }

        @Override
        public EVCharger[] newArray(int size) {
            return new EVCharger[size];
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final String getChargerDisplayName() {
        return chargerDisplayName;
    }

    public final String getChargerName() {
        return chargerName;
    }

    public final String getChargerStatus() {
        return chargerStatus;
    }

    /**
     * Picks a background drawable by status; any unrecognised or empty status gets the in-use
     * drawable.
     */
    public final Drawable getChargerStatusBackground(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (Intrinsics.areEqual(chargerStatus, "OCCUPIED")) {
            return AppCompatResources.getDrawable(context, R.drawable.charger_status_occupied);
        } else if (Intrinsics.areEqual(chargerStatus, "AVAILABLE")) {
            return AppCompatResources.getDrawable(context, R.drawable.charger_status_available);
        } else {
            return AppCompatResources.getDrawable(context, R.drawable.charger_status_in_use);
        }
    }

    /**
     * Upper-cases the localised label with the device's default locale, so casing follows that
     * locale's rules; for example, Turkish maps a lowercase i differently.
     */
    public final String getChargerStatusText(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (Intrinsics.areEqual(chargerStatus, "OCCUPIED")) {
            String string = context.getString(R.string.occupied);
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            Locale locale = Locale.getDefault();
            Intrinsics.checkNotNullExpressionValue(locale, "getDefault(...)");
            String upperCase = string.toUpperCase(locale);
            Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
            return upperCase;
        } else if (Intrinsics.areEqual(chargerStatus, "AVAILABLE")) {
            String string = context.getString(R.string.available);
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            Locale locale = Locale.getDefault();
            Intrinsics.checkNotNullExpressionValue(locale, "getDefault(...)");
            String upperCase = string.toUpperCase(locale);
            Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
            return upperCase;
        } else {
            String string = context.getString(R.string.in_use);
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            Locale locale = Locale.getDefault();
            Intrinsics.checkNotNullExpressionValue(locale, "getDefault(...)");
            String upperCase = string.toUpperCase(locale);
            Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
            return upperCase;
        }
    }

    /**
     * Occupied maps to the information colour, available to success, and every other status to
     * danger.
     */
    public final int getChargerStatusTextColour(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (Intrinsics.areEqual(chargerStatus, "OCCUPIED")) {
            return context.getColor(R.color.colorInformation);
        } else if (Intrinsics.areEqual(chargerStatus, "AVAILABLE")) {
            return context.getColor(R.color.colorSuccess);
        } else {
            return context.getColor(R.color.colorDanger);
        }
    }

    public final double getCostPerUnit() {
        return costPerUnit;
    }

    public final String getCultureID() {
        return cultureID;
    }

    public final Date getDateTimeDisabled() {
        return dateTimeDisabled;
    }

    public final Date getDateTimeLogged() {
        return dateTimeLogged;
    }

    public final Date getDateTimeStatus() {
        return dateTimeStatus;
    }

    public final String getDeepLinkID() {
        return deepLinkID;
    }

    public final boolean getDisabled() {
        return disabled;
    }

    public final int getEVChargerID() {
        return EVChargerID;
    }

    public final int getExternalStationID() {
        return externalStationID;
    }

    /**
     * Both icon getters return fixed drawable IDs whatever the status or availability.
     */
    public final int getIconResource() {
        return R.drawable.ic_marker_selected;
    }

    public final int getIconResourceBordered() {
        return R.drawable.marker_bordered;
    }

    public final int getLocationID() {
        return locationID;
    }

    public final String getMaxPower() {
        return maxPower;
    }

    public final int getMaxUnits() {
        return maxUnits;
    }

    public final boolean isAvailable() {
        return isAvailable;
    }

    public final void setAvailable(boolean available) {
        isAvailable = available;
    }

    /**
     * String setters throw on null, keeping the non-null state the constructors set up.
     */
    public final void setChargerDisplayName(String displayName) {
        Intrinsics.checkNotNullParameter(displayName, "<set-?>");
        chargerDisplayName = displayName;
    }

    public final void setChargerName(String name) {
        Intrinsics.checkNotNullParameter(name, "<set-?>");
        chargerName = name;
    }

    public final void setChargerStatus(String status) {
        Intrinsics.checkNotNullParameter(status, "<set-?>");
        chargerStatus = status;
    }

    public final void setCostPerUnit(double cost) {
        costPerUnit = cost;
    }

    public final void setCultureID(String culture) {
        Intrinsics.checkNotNullParameter(culture, "<set-?>");
        cultureID = culture;
    }

    /**
     * Date setters accept null, and writeToParcel then writes such a date as 0.
     */
    public final void setDateTimeDisabled(Date date) {
        dateTimeDisabled = date;
    }

    public final void setDateTimeLogged(Date date) {
        dateTimeLogged = date;
    }

    public final void setDateTimeStatus(Date date) {
        dateTimeStatus = date;
    }

    public final void setDeepLinkID(String linkID) {
        Intrinsics.checkNotNullParameter(linkID, "<set-?>");
        deepLinkID = linkID;
    }

    public final void setDisabled(boolean isDisabled) {
        disabled = isDisabled;
    }

    public final void setEVChargerID(int chargerID) {
        EVChargerID = chargerID;
    }

    public final void setExternalStationID(int stationID) {
        externalStationID = stationID;
    }

    public final void setLocationID(int location) {
        locationID = location;
    }

    public final void setMaxPower(String power) {
        Intrinsics.checkNotNullParameter(power, "<set-?>");
        maxPower = power;
    }

    public final void setMaxUnits(int units) {
        maxUnits = units;
    }

    /**
     * Returns only the display name, so string conversion, for example in concatenation, shows
     * just that name.
     */
    public String toString() {
        return this.chargerDisplayName;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        parcel.writeInt(this.EVChargerID);
        parcel.writeInt(this.locationID);
        parcel.writeInt(this.externalStationID);
        parcel.writeString(this.deepLinkID);
        parcel.writeString(this.chargerName);
        parcel.writeString(this.chargerDisplayName);
        parcel.writeString(this.cultureID);
        parcel.writeString(this.chargerStatus);
        // A null date is written as 0, so it is read back as the epoch instant rather than as
        // null.
        parcel.writeLong(this.dateTimeStatus != null ? this.dateTimeStatus.getTime() : 0);
        parcel.writeString(this.maxPower);
        parcel.writeDouble(this.costPerUnit);
        parcel.writeInt(this.maxUnits);
        parcel.writeLong(this.dateTimeLogged != null ? this.dateTimeLogged.getTime() : 0);
        // Each boolean is written as a single byte, 1 or 0.
        parcel.writeByte(this.disabled ? (byte) 1 : (byte) 0);
        parcel.writeLong(this.dateTimeDisabled != null ? this.dateTimeDisabled.getTime() : 0);
        parcel.writeByte(this.isAvailable ? (byte) 1 : (byte) 0);
    }

    /**
     * Strings start empty, dates are set to the moment of creation and isAvailable is true;
     * numeric fields stay at 0.
     */
    public EVCharger() {
        deepLinkID = "";
        chargerName = "";
        chargerDisplayName = "";
        cultureID = "";
        chargerStatus = "";
        dateTimeStatus = new Date();
        maxPower = "";
        dateTimeLogged = new Date();
        dateTimeDisabled = new Date();
        isAvailable = true;
    }

    public EVCharger(Parcel parcel) {
        // The default constructor runs first so every field has a value, then each field is
        // overwritten in the order writeToParcel wrote them.
        this();
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        this.EVChargerID = parcel.readInt();
        this.locationID = parcel.readInt();
        this.externalStationID = parcel.readInt();
        // String.valueOf turns a null read into the text "null", so these fields never end up
        // null.
        this.deepLinkID = String.valueOf(parcel.readString());
        this.chargerName = String.valueOf(parcel.readString());
        this.chargerDisplayName = String.valueOf(parcel.readString());
        this.cultureID = String.valueOf(parcel.readString());
        this.chargerStatus = String.valueOf(parcel.readString());
        // Every date is rebuilt as a Date object and never as null; a stored 0 becomes the epoch.
        this.dateTimeStatus = new Date(parcel.readLong());
        this.maxPower = String.valueOf(parcel.readString());
        this.costPerUnit = parcel.readDouble();
        this.maxUnits = parcel.readInt();
        this.dateTimeLogged = new Date(parcel.readLong());
        this.disabled = parcel.readByte() != 0;
        this.dateTimeDisabled = new Date(parcel.readLong());
        this.isAvailable = parcel.readByte() != 0;
    }
}
