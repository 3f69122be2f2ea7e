/*
 * Arrives inside PayStayCreateResponse through Gson and can be passed between screens as a
 * Parcelable. The parcel constructor reads the six strings in exactly the order writeToParcel
 * writes them, so the two must change together. Only body and responseUrlSuffix have getters; the
 * other four values leave only through toThreeDResponse, which copies them into a new
 * ThreeDResponse.
 */
package com.obratra.android.io.Request;

import android.os.Parcel;
import android.os.Parcelable;

import com.obratra.android.io.Response.ThreeDResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The 3-D Secure challenge sent by the server: the page to show, the last path segment that ends
 * the challenge and the values that go back with the resubmitted request.
 */
public class ThreeDRequestDetails implements Parcelable {

    /**
     * Empty defaults hold for instances made by the no-argument constructor. Unparcelling
     * overwrites each field with whatever was written, including null.
     */
    private String body = "";
    private String responseUrlSuffix = "";
    private String sessionData = "";
    private String paymentID = "";
    private String paymentHash = "";
    private String MD = "";

    public ThreeDRequestDetails() {
    }

    private ThreeDRequestDetails(Parcel in) {
        body = in.readString();
        responseUrlSuffix = in.readString();
        sessionData = in.readString();
        paymentID = in.readString();
        paymentHash = in.readString();
        MD = in.readString();
    }

    public String getBody() {
        return body;
    }

    public String getResponseUrlSuffix() {
        return responseUrlSuffix;
    }

    // MD travels URL-encoded inside the JSON, as the challenge page's values do.
    public ThreeDResponse toThreeDResponse() throws UnsupportedEncodingException {
        ThreeDResponse response = new ThreeDResponse();
        response.setSessionData(sessionData);
        response.setPaymentID(paymentID);
        response.setPaymentHash(paymentHash);
        // URLEncoder turns spaces into '+' and '=' into '%3D', so "a b=" is sent as "a+b%3D".
        response.setMD(URLEncoder.encode(MD, "UTF-8"));
        return response;
    }

    public static final Creator<ThreeDRequestDetails> CREATOR = new Creator<ThreeDRequestDetails>() {
        @Override
        public ThreeDRequestDetails createFromParcel(Parcel in) {
            return new ThreeDRequestDetails(in);
        }

        @Override
        public ThreeDRequestDetails[] newArray(int size) {
            return new ThreeDRequestDetails[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(body);
        dest.writeString(responseUrlSuffix);
        dest.writeString(sessionData);
        dest.writeString(paymentID);
        dest.writeString(paymentHash);
        dest.writeString(MD);
    }
}
