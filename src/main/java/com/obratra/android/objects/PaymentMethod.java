/*
 * Carries card details as a response type. toString serializes the object with the API client's
 * Gson, and fromJSONString reads such JSON back, returning null on any parse failure.
 */
package com.obratra.android.objects;

import app.data.ApiClient;

import com.obratra.android.io.Response.StandardResponse;

public class PaymentMethod extends StandardResponse {
    public String nameOnCard = "";
    public String cardNumber = "";
    public String cardNumberMasked = "";
    public String validFrom = "";
    public String validTo = "";
    public String issueNumber = "";
    public String cvv = "";
    /**
     * Defaults to null, unlike the string fields, which start empty.
     */
    public String[] merchantCodes;

    @Override
    public String toString() {
        return ApiClient.createGson().toJson(this);
    }

    public static PaymentMethod fromJSONString(String json) {
        PaymentMethod paymentMethod;
        try {
            paymentMethod = ApiClient.createGson().fromJson(json, PaymentMethod.class);
        } catch (Exception e) {
            paymentMethod = null;
        }
        return paymentMethod;
    }
}
