/*
 * Gathers the user's choices for a new parking stay, formats the end-time caption and copies the
 * choices into a PayStayCreateRequest. toPayStayCreateRequest copies the vehicle, the
 * descriptions, the fees and the tariff end time. toPayStayCreateCasualRequest copies the contact
 * details and paymentToken instead. setThreeDResponseFromRequest must run before either copy for
 * the ThreeD response to be carried.
 */
package com.obratra.android.objects;

import android.content.Context;

import com.obratra.android.R;
import com.obratra.android.io.Request.PayStayCreateRequest;
import com.obratra.android.io.Request.StandardRequest;
import com.obratra.android.io.Request.ThreeDRequestDetails;
import com.obratra.android.io.Response.ThreeDResponse;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PayStayCreateDetails extends StandardRequest {
    /**
     * Copied into neither request.
     */
    public boolean didEnterPaymentDetails = false;
    public PaymentMethod paymentMethod;
    public PaymentToken paymentToken;
    public int locationID = 0;
    public int vehicleID = 0;
    /**
     * Starts at -1; getEndDateFormatted treats any value at or below 0 as today.
     */
    public int startDay = -1;
    public int hourOfDay = 0;
    public int minute = 0;
    public int EVChargerID = 0;
    public String timeString = "";
    public boolean SMSReminder = false;
    /**
     * Copied into neither request.
     */
    public boolean notification = false;
    public int tariffID = 0;
    public int duration = 0;
    public int stayID = 0;
    public String VRM = "";
    public String vehicleDescription = "";
    public String locationCode = "";
    public String locationDescription = "";
    public String tariffTimeString = "";
    public String launchVector = "";
    public Date tariffEndDateTime = null;
    public BigDecimal tariffValue = new BigDecimal("0");
    public BigDecimal processingFee = new BigDecimal("0");
    public BigDecimal SMSReminderFee = new BigDecimal("0");
    public String mobileNumber = "";
    public String email = "";
    public ThreeDResponse threeDResponse = null;

    /**
     * Rebuilds the start as today plus startDay at hourOfDay:minute, then compares it with
     * tariffEndDateTime by day of year. When the days differ, the first format argument is "
     * weekday day month" in the app locale; otherwise it is empty. The second argument is the end
     * time as HH:mm, so a start today with an end at 02:00 tomorrow gives the weekday, day number
     * and month plus "02:00".
     */
    public String getEndDateFormatted(Context context) {
        DateFormat dateFormat = new SimpleDateFormat("EEEE", DeviceInfo.getApplicationLocale(context));
        DateFormat monthFormat = new SimpleDateFormat("MMMM", DeviceInfo.getApplicationLocale(context));
        DateFormat timeFormat = new SimpleDateFormat("HH:mm", DeviceInfo.getApplicationLocale(context));
        Calendar now = Calendar.getInstance();
        now.add(Calendar.DATE, (startDay <= 0 ? 0 : startDay));
        now.set(Calendar.HOUR_OF_DAY, hourOfDay);
        now.set(Calendar.MINUTE, minute);
        // Returns an empty string when no end time is known, after the start calendar has been
        // built.
        if (tariffEndDateTime == null) return "";
        Calendar endDateTime = Calendar.getInstance();
        endDateTime.setTime(tariffEndDateTime);
        Object[] params = {
                (endDateTime.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR) ? String.format(" %s %d %s", dateFormat.format(endDateTime.getTime()), endDateTime.get(Calendar.DATE), monthFormat.format(endDateTime.getTime())) : ""),
                timeFormat.format(tariffEndDateTime)
        };
        return String.format(context.getString(R.string.dialog_caption_temporarily_parked_end), params);
    }

    /**
     * Any exception from the conversion propagates before the assignment, leaving the previous
     * threeDResponse in place.
     */
    public void setThreeDResponseFromRequest(ThreeDRequestDetails request) throws UnsupportedEncodingException {
        this.threeDResponse = request.toThreeDResponse();
    }

    /**
     * Leaves mobileNumber, email and paymentToken unset on the request; the BigDecimal and Date
     * values are shared by reference.
     */
    public PayStayCreateRequest toPayStayCreateRequest() {
        PayStayCreateRequest result = new PayStayCreateRequest();
        result.locationID = this.locationID;
        result.vehicleID = this.vehicleID;
        result.startDay = this.startDay;
        result.hourOfDay = this.hourOfDay;
        result.minute = this.minute;
        result.EVChargerID = this.EVChargerID;
        result.timeString = this.timeString;
        result.SMSReminder = this.SMSReminder;
        result.tariffID = this.tariffID;
        result.duration = this.duration;
        result.stayID = this.stayID;
        result.VRM = this.VRM;
        result.vehicleDescription = this.vehicleDescription;
        result.locationCode = this.locationCode;
        result.locationDescription = this.locationDescription;
        result.tariffTimeString = this.tariffTimeString;
        result.launchVector = this.launchVector;
        result.tariffEndDateTime = this.tariffEndDateTime;
        result.tariffValue = this.tariffValue;
        result.processingFee = this.processingFee;
        result.SMSReminderFee = this.SMSReminderFee;
        result.paymentMethod = this.paymentMethod;
        if (threeDResponse != null) {
            result.threeDResponseDetails = this.threeDResponse;
        } else {
            result.threeDResponseDetails = null;
        }
        return result;
    }

    /**
     * Copies the contact details and the payment token, but not vehicleID, stayID, the
     * descriptions, tariffEndDateTime or any fee.
     */
    public PayStayCreateRequest toPayStayCreateCasualRequest() {
        PayStayCreateRequest result = new PayStayCreateRequest();
        result.VRM = this.VRM;
        result.mobileNumber = this.mobileNumber;
        result.email = this.email;
        result.launchVector = this.launchVector;
        result.timeString = this.timeString;
        result.locationID = this.locationID;
        result.startDay = this.startDay;
        result.hourOfDay = this.hourOfDay;
        result.minute = this.minute;
        result.tariffID = this.tariffID;
        result.duration = this.duration;
        result.EVChargerID = this.EVChargerID;
        result.SMSReminder = this.SMSReminder;
        result.paymentMethod = this.paymentMethod;
        result.paymentToken = this.paymentToken;
        if (threeDResponse != null) {
            result.threeDResponseDetails = this.threeDResponse;
        } else {
            result.threeDResponseDetails = null;
        }
        return result;
    }
}
