/*
 * Pay-and-stay booking request keyed by a vehicle registration and contact details, with no
 * vehicle ID field. It holds location, start day and time, tariff, duration, EV charger, reminder
 * and payment data. It is not parcelable; startDay starts at -1 and threeDSupported at true.
 */
package com.obratra.android.io.Request;

import com.obratra.android.io.Response.ThreeDResponse;
import com.obratra.android.objects.PaymentMethod;
import com.obratra.android.objects.PaymentToken;

public class PayStayCreateCasualRequest extends StandardRequest {

    public String VRM = "";
    public String mobileNumber = "";
    public String email = "";
    public String timeString = "";
    public int locationID = 0;
    public int startDay = -1;
    public int hourOfDay = 0;
    public int minute = 0;
    public int tariffID = 0;
    public int duration = 0;
    public int EVChargerID = 0;
    public boolean SMSReminder = false;
    public PaymentMethod paymentMethod;
    public PaymentToken paymentToken;
    public ThreeDResponse threeDResponseDetails = null;

    public boolean threeDSupported = true;

}
