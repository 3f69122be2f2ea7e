/*
 * Base of the response types: result, its description and code, each an empty string when missing.
 * authenticationFailed puts the literal first, so a null result gives false. fromJSONString
 * returns null on parse failure.
 */
package com.obratra.android.io.Response;

import app.data.ApiClient;

public class StandardResponse {

    public String result = "";
    public String resultDescription = "";
    public String resultCode = "";

    public StandardResponse() {
    }

    public boolean authenticationFailed() {
        return "AUTHENTICATION_FAILED".equals(result);
    }

    public static StandardResponse fromJSONString(String json) {
        try {
            return ApiClient.createGson().fromJson(json, StandardResponse.class);
        } catch (Exception e) {
            return null;
        }
    }
}
