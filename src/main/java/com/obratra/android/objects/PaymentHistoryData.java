package com.obratra.android.objects;

import api.ApiClient;

import com.obratra.android.io.Response.StandardResponse;

public class PaymentHistoryData extends StandardResponse {
    public int tabIndex = 0;
    public Invoice[] invoices = null;

    @Override
    public String toString() {
        return ApiClient.getSerializer().toJson(this);
    }

    public static PaymentHistoryData fromJSONString(String streetString) {
        PaymentHistoryData obj;
        try {
            obj = ApiClient.getSerializer().fromJson(streetString, PaymentHistoryData.class);
        } catch (Exception e) {
            obj = null;
        }
        return obj;
    }
}
