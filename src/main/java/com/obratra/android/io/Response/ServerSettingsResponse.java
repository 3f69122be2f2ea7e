/*
 * Password rules from the server: a length, a symbols regex and a count of required character
 * types. fromJSONString returns null on failure.
 */
package com.obratra.android.io.Response;

import app.data.ApiClient;

public class ServerSettingsResponse extends StandardResponse {

    public int passwordLength = 0;
    public String symbolsRegEx = "";
    public int requiredCharTypes = 0;

    public static ServerSettingsResponse fromJSONString(String json) {
        try {
            return ApiClient.createGson().fromJson(json, ServerSettingsResponse.class);
        } catch (Exception e) {
            return null;
        }
    }
}
