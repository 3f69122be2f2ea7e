/*
 * Response wrapping an array of merchants, null when absent. fromJSONString swallows every parse
 * exception and returns null.
 */
package com.obratra.android.io.Response;

import app.data.ApiClient;

import com.obratra.android.objects.Merchant;

public class MerchantsResponse extends StandardResponse {

    public Merchant[] merchants = null;

    public static MerchantsResponse fromJSONString(String json) {
        try {
            return ApiClient.createGson().fromJson(json, MerchantsResponse.class);
        } catch (Exception e) {
            return null;
        }
    }
}
