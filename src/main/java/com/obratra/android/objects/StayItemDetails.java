/*
 * A mutable record of one stay item that can travel between Android components as a Parcel: three
 * IDs, type, tariff, duration, value, source, four timestamps and a cancelled flag. The no-arg
 * constructor gives every date the current time. The Parcel constructor first calls it, then
 * overwrites each field in exactly the order writeToParcel wrote them, so the two methods must
 * change together. Dates travel as epoch milliseconds with -1 standing for null, and the cancelled
 * flag travels as a boolean or a byte depending on the API level. description() turns dateStart,
 * dateEnd and assetName into a one-line range for display.
 */
package com.obratra.android.objects;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class StayItemDetails implements Parcelable {
    /**
     * Android finds this static field by name when it rebuilds instances from a Parcel; its type
     * is the nested class of the same name below.
     */
    public static final CREATOR CREATOR = new CREATOR();
    private int stayItemID;
    private int stayID;
    private int memberID;
    private String itemType = "";
    private int tariffID;
    private int duration;
    private boolean itemCancelled;
    private Date dateStart;
    private Date dateEnd;
    private float itemValue;
    private Date dateTimeLogged;
    private Date dateTimeCancelled;
    private String source = "";
    /**
     * Final and set only to an empty string by the no-arg constructor, with no setter; it is
     * neither written to nor read from the Parcel, so a rebuilt instance keeps the empty value
     * from this().
     */
    private final String assetName;

    /**
     * Each date starts at the moment of construction, so a fresh object never holds a null date.
     */
    public StayItemDetails() {
        this.assetName = "";
        this.dateStart = new Date();
        this.dateEnd = new Date();
        this.dateTimeLogged = new Date();
        this.dateTimeCancelled = new Date();
    }

    public int describeContents() {
        return 0;
    }

    /**
     * dateStart and dateEnd must be non-null here, because both are passed straight to the
     * formatters. For example, a start and end on the same day at 09:00 and 17:30 give the start
     * date, then "09:00 - 17:30 ". A trailing space is always appended, even when there is no
     * asset suffix.
     */
    public final String description() {
        // Both formatters use the device's default locale and time zone, so the text can differ
        // between devices for the same instant.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String startDate = dateFormat.format(this.dateStart);
        String startTime = timeFormat.format(this.dateStart);
        String endDate = dateFormat.format(this.dateEnd);
        String endTime = timeFormat.format(this.dateEnd);
        StringBuilder builder = new StringBuilder();
        builder.append(startDate);
        builder.append(" ");
        builder.append(startTime);
        builder.append(" - ");
        // The end date is only shown when the stay ends on another day
        String endText;
        // The check compares formatted day strings, so "same day" means the same calendar day in
        // the default time zone, not being less than 24 hours apart.
        if (startDate.equals(endDate)) {
            endText = endTime;
        } else {
            StringBuilder endBuilder = new StringBuilder();
            endBuilder.append(endDate);
            endBuilder.append(" ");
            endBuilder.append(endTime);
            endText = endBuilder.toString();
        }

        builder.append(endText);
        builder.append(" ");
        String assetText;
        // The "(name)" suffix is added only when assetName is non-empty; otherwise nothing follows
        // the trailing space.
        if (this.assetName.length() > 0) {
            StringBuilder assetBuilder = new StringBuilder();
            assetBuilder.append("(");
            assetBuilder.append(this.assetName);
            assetBuilder.append(")");
            assetText = assetBuilder.toString();
        } else {
            assetText = "";
        }

        builder.append(assetText);
        return builder.toString();
    }

    public final String getAssetName() {
        return this.assetName;
    }

    public final Date getDateEnd() {
        return this.dateEnd;
    }

    public final Date getDateStart() {
        return this.dateStart;
    }

    public final Date getDateTimeCancelled() {
        return this.dateTimeCancelled;
    }

    public final Date getDateTimeLogged() {
        return this.dateTimeLogged;
    }

    public final int getDuration() {
        return this.duration;
    }

    public final boolean getItemCancelled() {
        return this.itemCancelled;
    }

    public final String getItemType() {
        return this.itemType;
    }

    public final float getItemValue() {
        return this.itemValue;
    }

    public final int getMemberID() {
        return this.memberID;
    }

    public final String getSource() {
        return this.source;
    }

    public final int getStayID() {
        return this.stayID;
    }

    public final int getStayItemID() {
        return this.stayItemID;
    }

    public final int getTariffID() {
        return this.tariffID;
    }

    public final void setDateEnd(Date dateEnd) {
        this.dateEnd = dateEnd;
    }

    public final void setDateStart(Date dateStart) {
        this.dateStart = dateStart;
    }

    public final void setDateTimeCancelled(Date dateTimeCancelled) {
        this.dateTimeCancelled = dateTimeCancelled;
    }

    public final void setDateTimeLogged(Date dateTimeLogged) {
        this.dateTimeLogged = dateTimeLogged;
    }

    public final void setDuration(int duration) {
        this.duration = duration;
    }

    public final void setItemCancelled(boolean itemCancelled) {
        this.itemCancelled = itemCancelled;
    }

    public final void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public final void setItemValue(float itemValue) {
        this.itemValue = itemValue;
    }

    public final void setMemberID(int memberID) {
        this.memberID = memberID;
    }

    public final void setSource(String source) {
        this.source = source;
    }

    public final void setStayID(int stayID) {
        this.stayID = stayID;
    }

    public final void setStayItemID(int stayItemID) {
        this.stayItemID = stayItemID;
    }

    public final void setTariffID(int tariffID) {
        this.tariffID = tariffID;
    }

    /**
     * Writes four ints, a string, two ints, a float, a string, four longs and then the flag; the
     * Parcel constructor reads them back in this same order, and any reordering would shift every
     * later value. assetName is not written.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.stayItemID);
        parcel.writeInt(this.stayID);
        parcel.writeInt(this.memberID);
        parcel.writeString(this.itemType);
        parcel.writeInt(this.tariffID);
        parcel.writeInt(this.duration);
        parcel.writeFloat(this.itemValue);
        parcel.writeString(this.source);
        // A null date is written as -1 so that the reader can restore null; a real date at exactly
        // -1 ms from the epoch would also read back as null.
        parcel.writeLong(this.dateStart == null ? -1 : this.dateStart.getTime());
        parcel.writeLong(this.dateEnd == null ? -1 : this.dateEnd.getTime());
        parcel.writeLong(this.dateTimeLogged == null ? -1 : this.dateTimeLogged.getTime());
        parcel.writeLong(this.dateTimeCancelled == null ? -1 : this.dateTimeCancelled.getTime());
        // writeBoolean is only available from API 29
        if (Build.VERSION.SDK_INT >= 29) {
            parcel.writeBoolean(this.itemCancelled);
        } else {
            // On older API levels true is encoded as 1 and false as 0.
            byte cancelledByte;
            if (this.itemCancelled) {
                cancelledByte = 1;
            } else {
                cancelledByte = 0;
            }

            parcel.writeByte(cancelledByte);
        }
    }

    /**
     * Calling this() first sets assetName to "" and fills the dates, then every parcelled field is
     * overwritten from the stream.
     */
    public StayItemDetails(Parcel parcel) {
        this();
        this.stayItemID = parcel.readInt();
        this.stayID = parcel.readInt();
        this.memberID = parcel.readInt();
        // String.valueOf turns a null string read from the parcel into the text "null" rather than
        // null.
        this.itemType = String.valueOf(parcel.readString());
        this.tariffID = parcel.readInt();
        this.duration = parcel.readInt();
        this.itemValue = parcel.readFloat();
        this.source = String.valueOf(parcel.readString());
        // Unlike the no-arg constructor, this can leave a date null when -1 was written, so
        // callers of the date getters must be ready for null.
        long dateTime = parcel.readLong();
        this.dateStart = dateTime == -1 ? null : new Date(dateTime);
        dateTime = parcel.readLong();
        this.dateEnd = dateTime == -1 ? null : new Date(dateTime);
        dateTime = parcel.readLong();
        this.dateTimeLogged = dateTime == -1 ? null : new Date(dateTime);
        dateTime = parcel.readLong();
        this.dateTimeCancelled = dateTime == -1 ? null : new Date(dateTime);
        boolean cancelled;
        if (Build.VERSION.SDK_INT >= 29) {
            cancelled = parcel.readBoolean();
        } else {
            // Any non-zero byte reads as true; only 0 gives false.
            byte cancelledByte = parcel.readByte();
            boolean isCancelled = true;
            if (cancelledByte == 0) {
                isCancelled = false;
            }

            cancelled = isCancelled;
        }

        this.itemCancelled = cancelled;
    }

    /**
     * The private constructor means instances can only be created inside StayItemDetails, here
     * through the static CREATOR field.
     */
    public static final class CREATOR implements Creator<StayItemDetails> {
        private CREATOR() {
        }

        public StayItemDetails createFromParcel(Parcel parcel) {
            return new StayItemDetails(parcel);
        }

        /**
         * Returns an array of the requested size whose slots are all null.
         */
        public StayItemDetails[] newArray(int size) {
            return new StayItemDetails[size];
        }
    }
}
