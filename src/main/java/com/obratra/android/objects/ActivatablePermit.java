/*
 * Holds a permit's authority and type details, duration, usage and purchase counts, next purchase
 * window and start-time options, and moves it between Android components as a Parcelable. The
 * Parcel constructor and writeToParcel share one field order, encoding the optional Date as a long
 * and the booleans as ints. isRunningLow and isRunningLowAfter compare remaining uses with a fixed
 * threshold, and the nested StartDaysFuture enum maps start offsets and supplies defaults.
 */
package com.obratra.android.objects;

import android.os.Parcel;
import android.os.Parcelable;

import app.data.ApiClient;

import java.util.Date;

public class ActivatablePermit implements Parcelable {

    /**
     * Inclusive cut-off: five or fewer remaining uses counts as running low.
     */
    private static final int ACTIVATABLE_PERMIT_THRESHOLD_LOW = 5;

    public String authorityCode = "";
    public String authorityName = "";
    public String typeCode = "";
    public String typeDescription = "";
    public int permitTypeID = 0;
    public int permitDurationID = 0;
    public String durationType = "";
    public int durationLength = 0;

    public String scheduleLookupType;
    public int spanMinimum;
    public int availableToUse;
    public int availableToBuy;

    public Date nextAvailablePurchaseDate;
    public int nextAvailablePurchaseAmount;

    public String availabilitySummary;
    public String portalUrl;

    public int startDaysFuture;
    public boolean allowStartImmediately;
    public boolean allowTimeSelection;

    public int describeContents() {
        return 0;
    }

    /**
     * Reads in writeToParcel's exact order, which puts portalUrl third rather than in declaration
     * order. String fields take whatever readString returns, null included, replacing the
     * empty-string defaults.
     */
    public ActivatablePermit (Parcel in) {
        this.authorityCode = in.readString();
        this.authorityName = in.readString();
        this.portalUrl = in.readString();
        this.typeCode = in.readString();
        this.typeDescription = in.readString();
        this.permitTypeID = in.readInt();
        this.permitDurationID = in.readInt();
        this.durationType = in.readString();
        this.durationLength = in.readInt();
        this.scheduleLookupType = in.readString();
        this.spanMinimum = in.readInt();
        this.availableToUse = in.readInt();
        this.availableToBuy = in.readInt();

        // -1 marks a null date, matching the value writeToParcel writes for one.
        long nextPurchaseTime = in.readLong();
        this.nextAvailablePurchaseDate = nextPurchaseTime == -1 ? null : new Date(nextPurchaseTime);

        this.nextAvailablePurchaseAmount = in.readInt();
        this.availabilitySummary = in.readString();
        this.startDaysFuture = in.readInt();
        // Booleans travel as ints; any nonzero value reads as true.
        this.allowStartImmediately = in.readInt() != 0;
        this.allowTimeSelection = in.readInt() != 0;
    }

    public static final Creator<ActivatablePermit> CREATOR = new Creator<ActivatablePermit>() {

        @Override
        public ActivatablePermit createFromParcel(Parcel in) {
            return new ActivatablePermit(in);
        }

        @Override
        public ActivatablePermit[] newArray(int size) {
            return new ActivatablePermit[size];
        }
    };

    public boolean isRunningLow() {
        return isRunningLowAfter(0);
    }

    /**
     * Subtracts subtractDays from availableToUse before the threshold test. For example, 8
     * available minus 3 gives 5, which is low, while 8 minus 2 gives 6, which is not; isRunningLow
     * passes 0.
     */
    public boolean isRunningLowAfter( int subtractDays) {

        int actual = this.availableToUse - subtractDays;

        return actual <= ACTIVATABLE_PERMIT_THRESHOLD_LOW;
    }

    /**
     * Serialises the whole object to JSON with ApiClient's Gson.
     */
    public String toString() {
        return ApiClient.createGson().toJson(this);
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or {@link android.os.Parcelable#PARCELABLE_WRITE_RETURN_VALUE}.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.authorityCode);
        dest.writeString(this.authorityName);
        dest.writeString(this.portalUrl);
        dest.writeString(this.typeCode);
        dest.writeString(this.typeDescription);
        dest.writeInt(this.permitTypeID);
        dest.writeInt(this.permitDurationID);
        dest.writeString(this.durationType);
        dest.writeInt(this.durationLength);
        dest.writeString(this.scheduleLookupType);
        dest.writeInt(this.spanMinimum);
        dest.writeInt(this.availableToUse);
        dest.writeInt(this.availableToBuy);
        // A null date is written as -1, which the Parcel constructor turns back into null.
        dest.writeLong(this.nextAvailablePurchaseDate == null ? -1 : this.nextAvailablePurchaseDate.getTime());
        dest.writeInt(this.nextAvailablePurchaseAmount);
        dest.writeString(this.availabilitySummary);
        dest.writeInt(this.startDaysFuture);
        dest.writeInt(this.allowStartImmediately ? 1 : 0);
        dest.writeInt(this.allowTimeSelection ? 1 : 0);
    }
    
    /**
     * Maps named start offsets to day counts, from -1 for immediately through 2 for the day after
     * tomorrow.
     */
    public enum StartDaysFuture {

        IMMEDIATELY(-1),
        TODAY(0),
        TOMORROW(1),
        AFTER_TOMORROW(2);

        private final int value;

        /**
         * Sets defaults when value is not specified
         */
        public static final boolean ALLOW_IMMEDIATELY_DEFAULT = true;
        public static final boolean ALLOW_TIME_DEFAULT = true;
        /**
         * The fallback that validate returns for any value below IMMEDIATELY.
         */
        public static final int DEFAULT_VALUE = 14;

        private StartDaysFuture(final int newValue) {
            value = newValue;
        }

        /**
         * Matches IMMEDIATELY, TODAY or TOMORROW by name, ignoring case. Every other string,
         * unknown ones included, gives AFTER_TOMORROW, and a null val throws NullPointerException.
         */
        public static StartDaysFuture fromString(String val) {

            if (val.equalsIgnoreCase(IMMEDIATELY.name()))
                return IMMEDIATELY;
            if (val.equalsIgnoreCase(TODAY.name()))
                return TODAY;
            else if (val.equalsIgnoreCase(TOMORROW.name()))
                return TOMORROW;
            else
                return AFTER_TOMORROW;
        }

        // Values below IMMEDIATELY fall back to DEFAULT_VALUE
        public static int validate(int val) {

            // For example, -5 returns 14, while -1, 0 and 30 pass through unchanged, since there
            // is no upper bound.
            if (val < StartDaysFuture.IMMEDIATELY.getValue())
                return DEFAULT_VALUE;
            else
                return val;
        }

        public int getValue() { return value; }
    }
}
