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

    public static PaymentHistoryData fromJSONString(String streetString) {
        PaymentHistoryData obj;
        try {
            obj = ApiClient.createGson().fromJson(streetString, PaymentHistoryData.class);
        } catch (Exception e) {
            obj = null;
        }
        return obj;
    }
}
