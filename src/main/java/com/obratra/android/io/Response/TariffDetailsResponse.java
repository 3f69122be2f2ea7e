/*
 * Response listing tariffs with a price range message and a Date in nextTariffDateTime. That Date
 * is parsed with ApiClient's Gson, so a text it cannot parse makes fromJSONString return null.
 */
package com.obratra.android.io.Response;

import app.data.ApiClient;

import com.obratra.android.objects.Tariff;

import java.util.Date;

public class TariffDetailsResponse extends StandardResponse {

    public Tariff[] tariffs = null;
    public String priceRangeMessage = "";
    public Date nextTariffDateTime = null;

    public static TariffDetailsResponse fromJSONString(String json) {
        try {
            return ApiClient.createGson().fromJson(json, TariffDetailsResponse.class);
        } catch (Exception e) {
            return null;
        }
    }
}
