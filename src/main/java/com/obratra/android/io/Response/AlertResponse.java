/*
 * Response holding an array of alerts. messageDetails stays null when the JSON lacks it, and
 * fromJSONString returns null when parsing fails.
 */
package com.obratra.android.io.Response;

import app.data.ApiClient;

import com.obratra.android.objects.Alert;

public class AlertResponse extends StandardResponse {

    public Alert[] messageDetails = null;

    public static AlertResponse fromJSONString(String json) {
        try {
            return ApiClient.createGson().fromJson(json, AlertResponse.class);
        } catch (Exception e) {
            return null;
        }
    }
}
