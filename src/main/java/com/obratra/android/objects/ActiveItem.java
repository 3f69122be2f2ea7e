package com.obratra.android.objects;

import app.core.ActivityHelper;
import app.core.Compare;

import app.data.ApiClient;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;

import com.obratra.android.R;
import com.obratra.android.io.Response.StandardResponse;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ActiveItem extends StandardResponse implements Parcelable, Comparable<ActiveItem> {
    public int stayID = 0;
    public String authorityCode = "";
    public String authorityName = "";
    public Location location = null;
    public Vehicle vehicle = null;
    public String[] vehicles = new String[0]; // Vehicles allowed for activation.
    public String activeVehicle = "";
    public String VRMAttachmentType = ""; // How will extension and activation handle vehicles.
    public int maximumVehicles = 0; // Max number of vehicles to add to the item.
    public int minimumVehicles = 0; // Min number of vehicles to add to the item.
    public int activeItemTemplateID = 0; // StayItem Template to display one of these.
    public String totalPriceFormatted = ""; // The total price formatted to a decimal.
    public String tariffDescription = ""; // The tariff description.
    public Date dateTimeBeginStay = null; // The beginning of the stay.
    public Date dateTimeEndStay = null; // The end of the stay.
    public boolean isPermit = false; // True if this is a permit.
    public String permitType = "";
    public String permitTypeDescription = "";
    @Deprecated
    public boolean canAlter = false;
    public boolean canExtend = false; // True if the permit can be extended.
    public boolean canEditVRMs = false; // True if the permit VRMs can be changed.
    private boolean canCancel = false; // True if this permit can be cancelled.
    public int extendThreshold = 5; // How many minutes is the threshold for extending.
    public int cancelThreshold = 5; // How many minutes is the threshold for cancelling.
    public String adminPODStayCode = ""; // The stayCode for this item.
    public String tariffData1 = "";
    public String tariffData2 = "";
    public String printString1 = "";
    public String printString2 = "";
    public ActiveItemTemplate template = null;
    public StayItemDetails[] stayItemDetails = new StayItemDetails[0];
    public String EVChargeStatus = "";

    public static final String FIXED_LIST_SELECT = "FIXEDLISTSELECT";

    public static ActiveItem fromJSONString(String json) {
        try {
            return ApiClient.createGson().fromJson(json, ActiveItem.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns an ordinal for use in comparison.
     *
     * @return 0. The stay is active. 1. The stay is yet to become active. 2. The stay is
     * expired.
     */
    public int getActiveItemStatusOrdinal() {
        Date now = new Date();
        if (dateTimeEndStay == null || dateTimeBeginStay == null) return 0;
        if (dateTimeBeginStay.before(now)) {
            // We know dateTimeEndStay is not null.
            if (dateTimeEndStay.after(now)) {
                return 0;
            }
            return 2;
        }
        return 1;
    }

    /**
     * Generates an intent to create a calendar entry for this permit.
     *
     * @return An intent which inserts an appointment.
     */
    public Intent getCalendarIntent() {
        Intent calendarIntent = new Intent(Intent.ACTION_INSERT);
        calendarIntent.setType("vnd.android.cursor.item/event");
        calendarIntent.putExtra(CalendarContract.Events.TITLE,
                String.format("%s %s - Parkwise", this.location.locationCode, this.location.locationName));
        calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                dateTimeBeginStay.getTime());
        calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
                dateTimeEndStay.getTime());
        calendarIntent.putExtra(CalendarContract.Events.EVENT_LOCATION,
                String.format("%s, %s", this.location.latitude, this.location.longitude));
        return calendarIntent;
    }

    public String getEVChargeStatus() {
        return this.EVChargeStatus;
    }

    /**
     * Returns a localised, formatted end date for the stay.
     *
     * @param context The context to use to get the formatting.
     * @return A user-friendly formatted date.
     */
    public String getEndDateFormatted(Context context) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm");
        String endFormat = context.getString(R.string.activation_expiry_date);
        return String.format(endFormat, sdf.format(this.dateTimeEndStay));
    }

    /**
     * Returns a description for the expiry date.
     *
     * @param context The context to use to format the date.
     * @return A description of when the stay starts, how long remains, or that it has ended.
     */
    public String getExpiryDescription(Context context) {
        Date now = new Date();
        Date begin = this.dateTimeBeginStay;
        Date end = this.dateTimeEndStay;
        if (begin.after(now))
            return ActivityHelper.formatStartTime(context, begin);
        long durationMillis = end.getTime() - now.getTime();
        if (durationMillis < 0)
            return context.getString(R.string.active_item_ended);
        return ActivityHelper.formatDuration(context, durationMillis);
    }

    public int getPercentageLeft() {
        if (dateTimeBeginStay == null ||
                dateTimeEndStay == null)
            return 0;
        long now = System.currentTimeMillis();
        double dNow = now;
        double dBegin = dateTimeBeginStay.getTime();
        double dEnd = dateTimeEndStay.getTime();
        double percentage = ((dNow - dBegin) / (dEnd - dBegin)) * 100;
        return (int) Math.round(percentage);
    }

    /**
     * Returns a string representing the remaining text.
     *
     * @param context The context to use.
     * @return A string containing relevant remaining time.
     */
    public CharSequence getRemainingText(Context context) {
        if (context == null)
            return "ERROR";
        if (dateTimeBeginStay == null)
            return context.getString(R.string.active_item_error);
        if (dateTimeEndStay == null)
            return context.getString(R.string.active_item_error);
        if (isActive())
            return ActivityHelper.formatActiveRemaining(context, dateTimeBeginStay, dateTimeEndStay);
        if (this.dateTimeEndStay.before(new Date()))
            return context.getString(R.string.active_item_ended);
        return context.getString(R.string.stay_item_not_yet_active);
    }

    /**
     * Returns a description for this item's stay details.
     *
     * @return An empty string if none.
     */
    public String getStayItemDetailsDescription() {
        if (this.stayItemDetails == null)
            return "";
        StringBuilder stringBuilder = new StringBuilder();
        for (StayItemDetails details : this.stayItemDetails) {
            stringBuilder.append(details.description());
            stringBuilder.append("\r\n");
        }
        return stringBuilder.toString().trim();
    }

    public boolean hasEV() {
        if (this.stayItemDetails == null)
            return false;
        for (StayItemDetails details : this.stayItemDetails) {
            if (details.getItemType().equals("EVCHARGE"))
                return true;
        }
        return false;
    }

    /**
     * This method returns a boolean dependent on whether the ActiveItem's template has data
     * to show.
     *
     * @return True if there is printable data for this item.
     */
    public boolean hasTicket() {
        try {
            return this.template != null && !this.template.buttonText.equals("");
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns whether this stayItem is active.
     *
     * @return True if it is active.
     */
    public boolean isActive() {
        if (dateTimeBeginStay == null)
            return false;
        if (dateTimeEndStay == null)
            return false;
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, -1);
        Date now = new Date();
        if (dateTimeEndStay.before(now))
            return false;
        if (dateTimeBeginStay.before(now))
            return true;
        return dateTimeBeginStay.before(calendar.getTime());
    }

    /**
     * Works out if this permit is cancellable based on the capability of the permit and the
     * threshold.
     *
     * @return whether this ActiveItem can be cancelled.
     */
    public boolean isCancellable() {
        if (!canCancel)
            return false;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(this.dateTimeBeginStay);
        calendar.add(Calendar.MINUTE, this.cancelThreshold);
        return !calendar.getTime().before(new Date());
    }

    /**
     * Returns whether this item should notify the user.
     *
     * @return True if it should.
     */
    public boolean shouldNotify() {
        return this.isActive();
    }

    /**
     * Returns true if this ActiveItem supports an active vehicle.
     */
    public boolean supportsActiveVehicle() {
        return this.VRMAttachmentType.equals(FIXED_LIST_SELECT) &&
                this.maximumVehicles > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.stayID);
        dest.writeString(this.authorityCode);
        dest.writeString(this.authorityName);
        dest.writeParcelable(this.location, flags);
        dest.writeParcelable(this.vehicle, flags);
        dest.writeStringArray(this.vehicles);
        dest.writeString(this.activeVehicle);
        dest.writeString(this.VRMAttachmentType);
        dest.writeInt(this.maximumVehicles);
        dest.writeInt(this.minimumVehicles);
        dest.writeInt(this.activeItemTemplateID);
        dest.writeString(this.totalPriceFormatted);
        dest.writeString(this.tariffDescription);
        dest.writeLong(this.dateTimeBeginStay == null ? -1 :
                this.dateTimeBeginStay.getTime());
        dest.writeLong(this.dateTimeEndStay == null ? -1 :
                this.dateTimeEndStay.getTime());
        dest.writeByte((byte) (this.isPermit ? 1 : 0));
        dest.writeString(this.permitType);
        dest.writeString(this.permitTypeDescription);
        dest.writeByte((byte) (this.canAlter ? 1 : 0));
        dest.writeByte((byte) (this.canEditVRMs ? 1 : 0));
        dest.writeByte((byte) (this.canExtend ? 1 : 0));
        dest.writeByte((byte) (this.canCancel ? 1 : 0));
        dest.writeInt(this.extendThreshold);
        dest.writeInt(this.cancelThreshold);
        dest.writeString(this.adminPODStayCode);
        dest.writeString(this.tariffData1);
        dest.writeString(this.tariffData2);
        dest.writeString(this.printString1);
        dest.writeString(this.printString2);
        dest.writeString(this.EVChargeStatus);
        dest.writeParcelable(this.template, flags);
        dest.writeTypedArray(this.stayItemDetails, flags);

    }

    /**
     * Compares another ActiveItem. The comparison order is based on status first, then
     * beginning/ending date.
     *
     * @param activeItem The other object to be tested against.
     * @return The comparison result.
     */
    @Override
    public int compareTo(ActiveItem activeItem) {
        int thisStatus = this.getActiveItemStatusOrdinal();
        int otherStatus = activeItem.getActiveItemStatusOrdinal();
        // Active items are first, then upcoming ones, then past items.
        if (otherStatus != thisStatus) {
            return Compare.compareInts(thisStatus, otherStatus);
        }
        switch (otherStatus) {
            case 0: // Active.
                if (this.dateTimeEndStay == null ||
                        activeItem.dateTimeEndStay == null)
                    return 0;
                return Compare.compareLongs(dateTimeEndStay.getTime(),
                        activeItem.dateTimeEndStay.getTime());
            default: // Coming soon or expired.
                if (this.dateTimeBeginStay == null ||
                        activeItem.dateTimeBeginStay == null)
                    return 0;
                return Compare.compareLongs(dateTimeBeginStay.getTime(),
                        activeItem.dateTimeBeginStay.getTime());
        }
    }

    public ActiveItem() {
    }

    public static final Parcelable.Creator<ActiveItem> CREATOR = new Parcelable
            .Creator<ActiveItem>() {
        @Override
        public ActiveItem createFromParcel(Parcel source) {
            return new ActiveItem(source);
        }

        @Override
        public ActiveItem[] newArray(int size) {
            return new ActiveItem[size];
        }
    };

    private ActiveItem(Parcel in) {
        this.stayID = in.readInt();
        this.authorityCode = in.readString();
        this.authorityName = in.readString();
        this.location = in.readParcelable(Location.class.getClassLoader());
        this.vehicle = in.readParcelable(Vehicle.class.getClassLoader());

        try {
            this.vehicles = in.createStringArray();
        } catch (Exception e) {
            this.vehicles = new String[0];
        }
        this.activeVehicle = in.readString();
        this.VRMAttachmentType = in.readString();
        this.maximumVehicles = in.readInt();
        this.minimumVehicles = in.readInt();
        this.activeItemTemplateID = in.readInt();
        this.totalPriceFormatted = in.readString();
        this.tariffDescription = in.readString();
        long dateTime = in.readLong();
        this.dateTimeBeginStay = dateTime == -1 ? null : new Date(dateTime);
        dateTime = in.readLong();
        this.dateTimeEndStay = dateTime == -1 ? null : new Date(dateTime);
        this.isPermit = in.readByte() != 0;
        this.permitType = in.readString();
        this.permitTypeDescription = in.readString();
        this.canAlter = in.readByte() != 0;
        this.canEditVRMs = in.readByte() != 0;
        this.canExtend = in.readByte() != 0;
        this.canCancel = in.readByte() != 0;
        this.extendThreshold = in.readInt();
        this.cancelThreshold = in.readInt();
        this.adminPODStayCode = in.readString();
        this.tariffData1 = in.readString();
        this.tariffData2 = in.readString();
        this.printString1 = in.readString();
        this.printString2 = in.readString();
        this.EVChargeStatus = in.readString();
        this.template = in.readParcelable(ActiveItemTemplate.class.getClassLoader());
        try {
            this.stayItemDetails = in.createTypedArray(StayItemDetails.CREATOR);
        } catch (Exception e) {
            this.stayItemDetails = new StayItemDetails[0];
        }
    }
}
