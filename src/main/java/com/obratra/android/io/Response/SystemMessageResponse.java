/*
 * Response carrying a single alert in messageDetails, unlike AlertResponse's array. fromJSONString
 * returns null when Gson fails.
 */
package com.obratra.android.io.Response;

import app.data.ApiClient;

import com.obratra.android.objects.Alert;

public class SystemMessageResponse extends StandardResponse {

    public Alert messageDetails = null;

    public static SystemMessageResponse fromJSONString(String json) {
        try {
            return ApiClient.createGson().fromJson(json, SystemMessageResponse.class);
        } catch (Exception e) {
            return null;
        }
    }
}
