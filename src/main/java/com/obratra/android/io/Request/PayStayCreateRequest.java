/*
 * Holds the full state of a paid stay booking (location, vehicle, start time, tariff, fees, EV
 * details and payment) and flattens it into a Parcel so it can be passed between Android
 * components. writeToParcel and the Parcel constructor walk the fields in one fixed sequence that
 * differs from declaration order, so any new field must be added at the same point on both sides.
 * Values without a native Parcel type are converted: the date to epoch milliseconds, money to
 * decimal strings and payment objects to JSON strings. threeDResponseDetails goes in as a nested
 * Parcelable.
 */
package com.obratra.android.io.Request;

import android.os.Parcel;
import android.os.Parcelable;

import app.data.ApiClient;

import com.obratra.android.io.Response.ThreeDResponse;
import com.obratra.android.objects.PaymentMethod;
import com.obratra.android.objects.PaymentToken;

import java.math.BigDecimal;
import java.util.Date;

public class PayStayCreateRequest extends StandardRequest implements Parcelable {

    public int locationID = 0;
    public int vehicleID = 0;
    /**
     * startDay defaults to -1, while the other int fields default to 0.
     */
    public int startDay = -1;
    public int hourOfDay = 0;
    public int minute = 0;
    public String timeString = "";
    public int EVChargerID = 0;
    public boolean SMSReminder = false;
    public int tariffID = 0;
    public int duration = 0;
    public int multiplier = 0;
    public int stayID = 0;
    public int EVSessionID = 0;
    public String VRM = "";
    public String mobileNumber = "";
    public String email = "";
    public String vehicleDescription = "";
    public String locationCode = "";
    public String locationDescription = "";
    public String tariffTimeString = "";
    public String launchVector = "";
    public String requestToken = "";
    public Date tariffEndDateTime = null;

    /**
     * Money amounts start at zero and must stay non-null, because writeToParcel calls toString on
     * each one and the reader passes each string to the BigDecimal constructor.
     */
    public BigDecimal tariffValue = new BigDecimal("0");
    public BigDecimal processingFee = new BigDecimal("0");
    public BigDecimal SMSReminderFee = new BigDecimal("0");
    public PaymentMethod paymentMethod = null;
    public PaymentToken paymentToken = null;
    public ThreeDResponse threeDResponseDetails = null;

    public boolean threeDSupported = true;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.locationID);
        dest.writeInt(this.vehicleID);
        dest.writeInt(this.startDay);
        dest.writeInt(this.hourOfDay);
        dest.writeInt(this.minute);
        dest.writeString(this.timeString);
        dest.writeInt(this.SMSReminder ? 1 : 0);
        dest.writeInt(this.tariffID);
        dest.writeInt(this.duration);
        // stayID comes before multiplier both here and in the reader, the reverse of their
        // declaration order.
        dest.writeInt(this.stayID);
        dest.writeInt(this.multiplier);
        dest.writeInt(this.EVSessionID);
        dest.writeString(this.VRM);
        dest.writeString(this.vehicleDescription);
        dest.writeString(this.locationCode);
        dest.writeString(this.locationDescription);
        dest.writeString(this.tariffTimeString);
        dest.writeString(this.launchVector);
        // -1 marks a missing end date for the reading side
        dest.writeLong(tariffEndDateTime != null ? tariffEndDateTime.getTime() : -1L);
        dest.writeInt(this.EVChargerID);
        dest.writeString(this.mobileNumber);
        dest.writeString(this.email);
        dest.writeString(this.requestToken);
        // BigDecimal.toString keeps the scale, so 2.50 is written as "2.50" and read back with
        // scale 2, equal under both equals and compareTo.
        dest.writeString(this.tariffValue.toString());
        dest.writeString(this.processingFee.toString());
        dest.writeString(this.SMSReminderFee.toString());
        // the payment details travel as their JSON
        dest.writeString(this.paymentMethod != null ? this.paymentMethod.toString() : null);
        // The token is serialized with the Gson from ApiClient.createGson, the same configuration
        // the reader uses to parse it; a null token is written as a null string.
        dest.writeString(this.paymentToken != null ? ApiClient.createGson().toJson(this.paymentToken) : null);
        // Nested Parcelable. The reader passes ThreeDResponse's class loader so the class can be
        // resolved when the object is rebuilt.
        dest.writeParcelable(this.threeDResponseDetails, flags);
        dest.writeInt(this.threeDSupported ? 1 : 0);
    }

    public PayStayCreateRequest() {
    }

    protected PayStayCreateRequest(Parcel in) {
        this.locationID = in.readInt();
        this.vehicleID = in.readInt();
        this.startDay = in.readInt();
        this.hourOfDay = in.readInt();
        this.minute = in.readInt();
        this.timeString = in.readString();
        this.SMSReminder = in.readByte() != 0;
        this.tariffID = in.readInt();
        this.duration = in.readInt();
        this.stayID = in.readInt();
        this.multiplier = in.readInt();
        this.EVSessionID = in.readInt();
        this.VRM = in.readString();
        this.vehicleDescription = in.readString();
        this.locationCode = in.readString();
        this.locationDescription = in.readString();
        this.tariffTimeString = in.readString();
        this.launchVector = in.readString();
        long tariffEndDate = in.readLong();
        // Inverse of the -1 marker: -1 becomes null, and any other value becomes a Date at that
        // many epoch milliseconds.
        this.tariffEndDateTime = tariffEndDate == -1 ? null : new Date(tariffEndDate);
        this.EVChargerID = in.readInt();
        this.mobileNumber = in.readString();
        this.email = in.readString();
        this.requestToken = in.readString();
        this.tariffValue = new BigDecimal(in.readString());
        this.processingFee = new BigDecimal(in.readString());
        this.SMSReminderFee = new BigDecimal(in.readString());
        String json = in.readString();
        // A null string means no payment method was set. Otherwise PaymentMethod.fromJSONString
        // rebuilds it from the string that toString wrote.
        this.paymentMethod = json == null ? null : PaymentMethod.fromJSONString(json);
        json = in.readString();
        this.paymentToken = json == null ? null : ApiClient.createGson().fromJson(json, PaymentToken.class);
        this.threeDResponseDetails = in.readParcelable(ThreeDResponse.class.getClassLoader());
        this.threeDSupported = in.readInt() != 0;
    }

    /**
     * Static CREATOR field that the Parcelable mechanism uses to rebuild single requests and to
     * allocate arrays of them.
     */
    public static final Parcelable.Creator<PayStayCreateRequest> CREATOR = new Parcelable.Creator<PayStayCreateRequest>() {

        @Override
        public PayStayCreateRequest createFromParcel(Parcel source) {
            return new PayStayCreateRequest(source);
        }

        @Override
        public PayStayCreateRequest[] newArray(int size) {
            return new PayStayCreateRequest[size];
        }

    };
}
