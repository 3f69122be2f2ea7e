/*
 * Holds one tariff option: its type, duration, price figures and display strings, plus a Context
 * used to turn them into text. displayText() and timeString() branch on tariffType ("BLANK",
 * "BAND", "UNKNOWN", "NONE") and on the duration values -1 and -2, which select a "to date" text
 * built from timeActiveTo instead of a formatted duration. getExtendString() describes endDateTime
 * relative to today. Only tariffType, duration, timeActiveTo, actualDuration, tariffID,
 * multiplier, endDateTime and EVMaxCostFormatted pass through the Parcel. Every other field,
 * context included, comes back at its initial value, so context must be set again before any
 * display method is called.
 */
package com.obratra.android.objects;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.obratra.android.R;

import app.core.DateFormats;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Tariff implements Parcelable {
    public String tariffType = "";
    public int duration = 0;
    public BigDecimal tariffValue = new BigDecimal("0");
    public String timeActiveTo = "";
    public String comboText = "";
    public String tariffValueFormatted = "";

    /**
     * Used by displayText() and timeString() to load strings; it stays null unless a caller
     * assigns it.
     */
    public Context context;
    public Boolean hasTariffPriceRange = false;
    public String priceRangeMessage = "";
    public String processingFeeFormatted = "";
    public String SMSReminderFeeFormatted = "";
    public boolean allowSMSReminder = true;

    public BigDecimal processingFee = new BigDecimal("0");
    public BigDecimal SMSReminderFee = new BigDecimal("0");
    public int actualDuration = 0;
    public int tariffID = 0;
    public int multiplier = 0;
    public Date endDateTime = null;
    public boolean extending = false;

    public Tariff(){

    }
    /**
     * Reads fields in the same order that writeToParcel writes them; field initialisers still run
     * first, so fields that are not parcelled keep their defaults.
     */
    private Tariff(Parcel in) {
        tariffType = in.readString();
        duration = in.readInt();
        timeActiveTo = in.readString();
        actualDuration = in.readInt();
        tariffID = in.readInt();
        multiplier = in.readInt();
        long tempDate = in.readLong();
        // Any negative value is treated as "no date"; the writer uses -1 for null.
        endDateTime = tempDate > -1 ? new Date(tempDate) : null;
        EVMaxCostFormatted = in.readString();
    }

    public static final Creator<Tariff> CREATOR = new Creator<Tariff>() {
        @Override
        public Tariff createFromParcel(Parcel in) {
            return new Tariff(in);
        }

        @Override
        public Tariff[] newArray(int size) {
            return new Tariff[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any tariffType outside the four cases returns "". For example, BAND with empty comboText,
     * duration 60, showTariffValueFormatted true, extending true and tariffValueFormatted "£2.00"
     * gives the formatted 60-unit duration followed by " (+ £2.00)". A non-empty
     * EVMaxCostFormatted then adds " + EV Charge".
     */
    public String displayText(boolean showTariffValueFormatted){
        String output = "";
        switch (tariffType){
            case "BLANK":
                output = context.getString(R.string.zeroAllowance);
                break;

            case "BAND":
            case "UNKNOWN":
                String displayText = "";
                // A non-empty comboText replaces the duration or "to date" text entirely.
                if(comboText.equals("")) {
                    // -1 and -2 both switch to the "to date X" string filled with timeActiveTo;
                    // any other value is formatted as a duration.
                    if(duration != -2 && duration != -1){
                        displayText = DateFormats.formatDuration(context, duration);
                    }else{
                        displayText = String.format(context.getString(R.string.textToDateX), timeActiveTo);
                    }
                }else{
                    displayText = comboText;
                }
                if(showTariffValueFormatted) {
                    String prefix = extending ? "+ " : "";
                    displayText = String.format(Locale.getDefault(), "%s (%s%s)", displayText , prefix, tariffValueFormatted);
                }
                // The EV suffix goes after the bracketed price, so it appears whether or not the
                // price is shown.
                if(!EVMaxCostFormatted.isEmpty()){
                    displayText += " + EV Charge";
                }
                output = displayText;
                break;
            case "NONE":
                output = context.getString(R.string.noAllowance);
                break;
        }
        return output;
    }


    /**
     * Uses the context parameter rather than the field, and needs endDateTime to be set. It
     * compares the year and day of year of now and of endDateTime: the same day gives "today", one
     * day ahead gives "tomorrow", a difference under 7 gives the weekday name, and a later day in
     * the same year gives day and month. Any other year gives the full weekday, day, month and
     * year, even when the date is only one day away across New Year.
     */
    public String getExtendString(Context context) {
        SimpleDateFormat dayOfWeek = new SimpleDateFormat("EEEE", DeviceInfo.getApplicationLocale(context));
        SimpleDateFormat month = new SimpleDateFormat("MMMM", DeviceInfo.getApplicationLocale(context));
        SimpleDateFormat year = new SimpleDateFormat("yyyy", DeviceInfo.getApplicationLocale(context));

        Calendar currentDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        endDate.setTime(endDateTime);


        String dateString = "";
        if(currentDate.get(Calendar.YEAR) == endDate.get(Calendar.YEAR)){
            if(currentDate.get(Calendar.DAY_OF_YEAR) == endDate.get(Calendar.DAY_OF_YEAR)){
                // Today
                dateString = context.getString(R.string.today);
            }else if((endDate.get(Calendar.DAY_OF_YEAR) - currentDate.get(Calendar.DAY_OF_YEAR)) == 1){
                // Tomorrow
                dateString = context.getString(R.string.tomorrow);
            }else if((endDate.get(Calendar.DAY_OF_YEAR) - currentDate.get(Calendar.DAY_OF_YEAR)) < 7){
                // On week-day
                dateString = String.format("%s", dayOfWeek.format(endDate.getTime()));
            }else {
                // Date month
                dateString = String.format("%s %s", new SimpleDateFormat("dd", DeviceInfo.getApplicationLocale(context)).format(endDate.getTime()), month.format(endDate.getTime()));
            }

        }else{
            // Full date
            dateString = String.format("%s %s %s %s", dayOfWeek.format(endDate.getTime()), new SimpleDateFormat("dd", DeviceInfo.getApplicationLocale(context)).format(endDate.getTime()), month.format(endDate.getTime()), year.format(endDate.getTime()));
        }
        SimpleDateFormat timeString = new SimpleDateFormat("HH:mm", DeviceInfo.getApplicationLocale(context));
        // The extendDateString resource receives the day text and the end time as HH:mm, in that
        // order.
        return String.format(context.getString(R.string.extendDateString), dateString,  timeString.format(endDate.getTime()));
    }

    /**
     * Gives the same duration or "to date" text as displayText() for BAND and UNKNOWN, but without
     * comboText, price or EV suffix; every other type returns an empty string.
     */
    public String timeString(){
        // If a time based tariff, and not Today or Until
        if(tariffType.equals("BAND") || tariffType.equals("UNKNOWN")) {
            if (duration != -2 && duration != -1) {
                return DateFormats.formatDuration(this.context, duration);
            }
            return String.format(context.getString(R.string.textToDateX), timeActiveTo);
            // If zero allowance
        }
        if (tariffType.equals("BLANK")) {
            return "";
        }
        // If no allowance
        if (tariffType.equals("NONE")) {
            return "";
        }
        return "";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tariffType);
        dest.writeInt(duration);
        dest.writeString(timeActiveTo);
        dest.writeInt(actualDuration);
        dest.writeInt(tariffID);
        dest.writeInt(multiplier);
        dest.writeLong(endDateTime != null ? endDateTime.getTime() : -1);
        dest.writeString(EVMaxCostFormatted);
    }

    /**
     * A non-empty value makes displayText() append the EV charge suffix; it is the last value in
     * the Parcel.
     */
    public String EVMaxCostFormatted = "";
}
