/*
 * Result of creating a paid stay: the stay and EV session ids, a token, the created item and
 * template, and any 3-D Secure challenge. Ids default to 0 and objects to null when the JSON omits
 * them. Parse failure returns null.
 */
package com.obratra.android.io.Response;

import app.data.ApiClient;

import com.obratra.android.io.Request.ThreeDRequestDetails;
import com.obratra.android.objects.ActiveItem;
import com.obratra.android.objects.ActiveItemTemplate;

public class PayStayCreateResponse extends StandardResponse {

    public ThreeDRequestDetails threeDRequestDetails = null;
    public String loginToken = "";
    public ActiveItem stayItem = null;
    public int stayID = 0;
    public int EVSessionID = 0;
    public int templateID = 0;
    public ActiveItemTemplate itemTemplate = null;

    public static PayStayCreateResponse fromJSONString(String json) {
        try {
            return ApiClient.createGson().fromJson(json, PayStayCreateResponse.class);
        } catch (Exception e) {
            return null;
        }
    }
}
