/*
 * Response carrying Base64 text in data. dataBytes decodes it again on each call with the default
 * flags and throws IllegalArgumentException on bad Base64.
 */
package com.obratra.android.io.Response;

import app.data.ApiClient;

import android.util.Base64;

public class DataResponse extends StandardResponse {

    public String data = "";

    public byte[] dataBytes() {
        return Base64.decode(data, Base64.DEFAULT);
    }

    public static DataResponse fromJSONString(String json) {
        try {
            return ApiClient.createGson().fromJson(json, DataResponse.class);
        } catch (Exception e) {
            return null;
        }
    }
}
