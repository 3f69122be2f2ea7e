/*
 * Models a parking location received as an API response, with helpers for the booking screens, and
 * moves between components as a Parcel. The start-day choices come from getWhenOptions, which
 * builds a list from startDaysAgo, allowStartImmediately and startDaysFuture and caches it. Both
 * getWhenIndex overloads search that cached list, so those fields must be set before the first
 * call. The distance helpers measure from a device position to latitude and longitude, and
 * sortByDistance orders an array by getDistance. writeToParcel and the private Parcel constructor
 * must keep the same field order.
 */
package com.obratra.android.objects;

import app.data.ApiClient;
import app.core.Compare;
import app.core.DateFormats;
import app.core.NamedValue;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.obratra.android.R;
import com.obratra.android.io.Response.StandardResponse;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Location extends StandardResponse implements Parcelable {
    public int locationID = 0;
    public String locationCode = "";
    public String locationName = "";
    public String areaName = "";
    public String authorityCode = "";
    public String postcode = "";
    public int spaces = 0;
    public int activeItemTemplateID = 0;
    public int startDaysAgo = 0;
    public int startDaysFuture = 0;
    public double latitude = 0;
    public double longitude = 0;
    public String category = "";
    public String[] paymentSchemes = null;
    public boolean hasCashless = false;
    public boolean hasCashlessCasual = false;
    public boolean allowStartImmediately = false;
    public boolean allowTimeSelection = false;
    public TariffDetail[] tariffDetails = null;
    public boolean hasTariffPriceRange = false;
    public String priceRangeMessage = "";
    public LocationComment[] comments = null;
    public Boolean showOnMap = false;
    public String what3WordsWords = "";
    public EVCharger[] EVChargers = null;
    public boolean hasEVChargers = false;
    public boolean hideOriginalPriceIfDiscounted = false;
    public boolean hideTariffPriceFromTariffSelect = false;

    /**
     * Built lazily by getWhenOptions and kept for the object's lifetime; it is not parcelled, so
     * an unparcelled copy starts with null and rebuilds the list on first use.
     */
    private List<NamedValue> whenOptions = null;

    public Location() { }

    /**
     * Returns null only when locationCode is null; an empty code still yields a link with an empty
     * parameter.
     */
    public Uri getPayStayUri() {
        if (locationCode == null) return null;
        return Uri.parse(String.format("https://link.parking.example/park?l=%s", locationCode));
    }

    /**
     * The ID is built from the location code alone, so two locations with the same code share one
     * shortcut ID.
     */
    public String getShortcutID() {
        return String.format("SHORTCUT_CREATE_STAY_%s", locationCode);
    }

    /**
     * Matches by day of year alone: 0 means today's day number, 1 means tomorrow's, and null means
     * any other day, which sends the caller to the name lookup.
     */
    private Integer getTagForDate(Calendar date) {
        Calendar cal = Calendar.getInstance();
        if (cal.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)) return 0;
        cal.add(Calendar.DAY_OF_YEAR, +1);
        if (cal.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)) return 1;
        return null;
    }

    /**
     * Returns the list position of the preferred default, not its value; with startDaysAgo 2 and
     * no immediate start the values are [-3, -2, 0], so index 2 is returned.
     */
    public int getWhenIndex(Context context) {
        List<NamedValue> whenOptions = getWhenOptions(context);

        // Prefer the -1 option, then 0, then 1, then -2.
        for (NamedValue nv : whenOptions) if ((int) (nv.value) == -1) return whenOptions.indexOf(nv);
        for (NamedValue nv : whenOptions) if ((int) (nv.value) == 0) return whenOptions.indexOf(nv);
        for (NamedValue nv : whenOptions) if ((int) (nv.value) == 1) return whenOptions.indexOf(nv);
        for (NamedValue nv : whenOptions) if ((int) (nv.value) == -2) return whenOptions.indexOf(nv);

        // Default to the first option.
        return 0;
    }

    /**
     * Returns the list position for a given date, or null when no option matches it.
     */
    public Integer getWhenIndex(Context context, Calendar cal) {
        List<NamedValue> whenOptions = getWhenOptions(context);

        // Return the 0 then 1 options.
        Integer tag = getTagForDate(cal);
        if (tag != null) {
            for (NamedValue nv : whenOptions) if (nv.value.equals(tag)) return whenOptions.indexOf(nv);
        } else {
            // Other dates are matched by display text, using the same DateFormats.formatDate call
            // that labels the dated options; the previous-day option carries a resource label, so
            // a date one day back finds no match.
            for (NamedValue nv : whenOptions) {
                String date = DateFormats.formatDate(context, cal.getTime());
                if (nv.name.equals(date)) return whenOptions.indexOf(nv);
            }
        }

        return null;
    }

    /**
     * Values encode the day offset: each dated past option carries minus its days back minus one,
     * -2 is the single previous-day option, -1 is start now, 0 is today, and positive values are
     * days ahead.
     */
    public List<NamedValue> getWhenOptions(Context context) {
        if (whenOptions == null) {
            whenOptions = new ArrayList<>();

            // Add the days ago options, oldest first.
            Calendar ago = Calendar.getInstance();
            // For startDaysAgo 3 the loop adds the dates three and two days back with values -4
            // and -3, and then the previous-day option with -2; with startDaysAgo 1 only the -2
            // option is added.
            if (startDaysAgo > 0) {
                ago.add(Calendar.DATE, -startDaysAgo);
                for (int i = 0; i < startDaysAgo - 1; i++) {
                    whenOptions.add(new NamedValue(DateFormats.formatDate(context, ago.getTime()), -startDaysAgo + i - 1));
                    ago.add(Calendar.DATE, 1);
                }
                whenOptions.add(new NamedValue(context.getString(R.string.text_select_when_day_ago), -2));
            }
            Calendar future = Calendar.getInstance();
            if (allowStartImmediately) whenOptions.add(new NamedValue(context.getString(R.string.text_select_when_now), -1));
            // Today is added unconditionally, so every built list contains the value 0.
            whenOptions.add(new NamedValue(context.getString(R.string.text_select_when_today), 0));
            // For startDaysFuture 3 this adds tomorrow with value 1, then the dates two and three
            // days ahead with values 2 and 3.
            if (startDaysFuture > 0) {
                future.add(Calendar.DATE, 1);
                whenOptions.add(new NamedValue(context.getString(R.string.text_select_when_tomorrow), 1));
                for(int i = 2; i <= startDaysFuture; i++) {
                    future.add(Calendar.DATE, 1);
                    whenOptions.add(new NamedValue(DateFormats.formatDate(context, future.getTime()), i));
                }
            }
        }
        return whenOptions;
    }

    /**
     * Adds startDaysFuture days to the current moment, keeping the current time of day.
     */
    public Date getMaxTariffDateTime() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, startDaysFuture);
        return cal.getTime();
    }

    /**
     * Any parse failure yields null instead of an exception, so callers must check for null.
     */
    public static Location fromJSONString(String locationString) {
        Location location;
        try {
            location = ApiClient.createGson().fromJson(locationString, Location.class);
        } catch (Exception e) {
            location = null;
        }
        return location;
    }

    /**
     * Returns the first location whose ID matches, or null for a null array or when nothing
     * matches.
     */
    public static Location findInArray(Location[] locations, int locationID) {
        if (locations == null) return null;
        for(Location l : locations) {
            if (l.locationID == locationID) {
                return l;
            }
        }
        return null;
    }

    /**
     * Only the exact point (0, 0) counts as having no position.
     */
    public boolean hasLocation() {
        return !(this.latitude == 0 && this.longitude == 0);
    }

    public android.location.Location toLocation() {
        android.location.Location location = new android.location.Location("");
        location.setLatitude(this.latitude);
        location.setLongitude(this.longitude);
        return location;
    }

    /**
     * Returns 0 when the device position is missing or either coordinate is 0. Otherwise the
     * distanceTo result, in metres, is multiplied by 1.09361 and divided by 1760, so 1000 m gives
     * about 0.621.
     */
    public double getDistance(android.location.Location deviceLocation) {
        if (deviceLocation == null) return 0;
        double distance = 0;
        if (this.latitude != 0 && this.longitude != 0) {
            distance = (deviceLocation.distanceTo(this.toLocation()) * 1.09361f) / 1760f;
        }
        return distance;
    }

    /**
     * Applies the same conversion as getDistance but returns an empty string in the zero cases and
     * keeps at most one decimal, so 1000 m becomes "0.6" followed by the unit resource text.
     */
    public String getDistanceString(android.location.Location deviceLocation, Context context) {
        if (deviceLocation == null) return "";
        String result = "";
        if (this.latitude != 0 && this.longitude != 0) {
            float distance = deviceLocation.distanceTo(this.toLocation()) * 1.09361f;
            result = String.format("%s %s",
                    new DecimalFormat("#.#").format(distance / 1760),
                    context.getString(R.string.text_distance_unit));
        }
        return result;
    }

    /**
     * Sorts the array in place by getDistance through Compare.compareDoubles, and does nothing
     * when either argument is null; locations without coordinates are compared as distance 0.
     */
    public static void sortByDistance(android.location.Location deviceLocation, Location[] locations) {
        if (deviceLocation == null || locations == null) return;
        Arrays.sort(locations, (o1, o2) -> Compare.compareDoubles(o1.getDistance(deviceLocation), o2.getDistance(deviceLocation)));
    }

    /**
     * Rebuilds instances through the private Parcel constructor.
     */
    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        public Location[] newArray(int size) {
            return new Location[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.locationID);
        dest.writeString(this.locationCode);
        dest.writeString(this.locationName);
        dest.writeString(this.areaName);
        dest.writeString(this.authorityCode);
        dest.writeString(this.postcode);
        dest.writeInt(this.spaces);
        dest.writeInt(this.activeItemTemplateID);
        dest.writeInt(this.startDaysAgo);
        dest.writeInt(this.startDaysFuture);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.category);
        dest.writeStringArray(this.paymentSchemes);
        dest.writeByte((byte)(this.hasCashless ? 1 : 0));
        dest.writeByte((byte)(this.hasCashlessCasual ? 1 : 0));
        dest.writeByte((byte)(this.allowStartImmediately ? 1 : 0));
        dest.writeByte((byte)(this.allowTimeSelection ? 1 : 0));
        // A null array is written as absent and comes back as null from createTypedArray.
        dest.writeTypedArray(this.tariffDetails, flags);
        dest.writeByte((byte)(this.hasTariffPriceRange ? 1 : 0));
        dest.writeString(this.priceRangeMessage);
        dest.writeTypedArray(this.comments, flags);
        // showOnMap is a Boolean that is unboxed here, so it must not be null when the object is
        // parcelled.
        dest.writeByte((byte)(this.showOnMap ? 1 : 0));
        dest.writeString(this.what3WordsWords);
        dest.writeTypedArray(this.EVChargers, flags);
        dest.writeByte((byte)(this.hasEVChargers ? 1 : 0));
        dest.writeByte((byte)(this.hideOriginalPriceIfDiscounted ? 1 : 0));
        dest.writeByte((byte)(this.hideTariffPriceFromTariffSelect ? 1 : 0));
    }

    /**
     * Reads in exactly the order writeToParcel writes; any byte other than 0 reads back as true.
     */
    private Location(Parcel in) {
        this.locationID = in.readInt();
        this.locationCode = in.readString();
        this.locationName = in.readString();
        this.areaName = in.readString();
        this.authorityCode = in.readString();
        this.postcode = in.readString();
        this.spaces = in.readInt();
        this.activeItemTemplateID = in.readInt();
        this.startDaysAgo = in.readInt();
        this.startDaysFuture = in.readInt();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.category = in.readString();
        this.paymentSchemes = in.createStringArray();
        this.hasCashless = in.readByte() != 0;
        this.hasCashlessCasual = in.readByte() != 0;
        this.allowStartImmediately = in.readByte() != 0;
        this.allowTimeSelection = in.readByte() != 0;
        this.tariffDetails = in.createTypedArray(TariffDetail.CREATOR);
        this.hasTariffPriceRange = in.readByte() != 0;
        this.priceRangeMessage = in.readString();
        this.comments = in.createTypedArray(LocationComment.CREATOR);
        this.showOnMap = in.readByte() != 0;
        this.what3WordsWords = in.readString();
        this.EVChargers = in.createTypedArray(EVCharger.CREATOR);
        this.hasEVChargers = in.readByte() != 0;
        this.hideOriginalPriceIfDiscounted = in.readByte() != 0;
        this.hideTariffPriceFromTariffSelect = in.readByte() != 0;
    }
}
