/*
 * Holds invoices and a tab index, and converts to and from JSON with the API client's Gson; a
 * parse failure yields null instead of an exception.
 */
package com.obratra.android.objects;

import app.data.ApiClient;

import com.obratra.android.io.Response.StandardResponse;

public class PaymentHistoryData extends StandardResponse {
    public int tabIndex = 0;
    public Invoice[] invoices = null;

    @Override
    public String toString() {
        return ApiClient.createGson().toJson(this);
    }

    /**
     * Callers must handle null for malformed input.
     */
    public static PaymentHistoryData fromJSONString(String json) {
        PaymentHistoryData paymentHistory;
        try {
            paymentHistory = ApiClient.createGson().fromJson(json, PaymentHistoryData.class);
        } catch (Exception e) {
            paymentHistory = null;
        }
        return paymentHistory;
    }
}
