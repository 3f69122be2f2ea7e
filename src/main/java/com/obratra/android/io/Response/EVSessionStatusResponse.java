/*
 * Response holding an EV session status string. It is parsed through the CREATOR singleton by
 * calling CREATOR.fromJSONString(json), which returns null when Gson fails. The private
 * constructor keeps that field the only Creator instance.
 */
package com.obratra.android.io.Response;

import app.data.ApiClient;

public class EVSessionStatusResponse extends StandardResponse {

    private String statusResponseType = "";

    public String getStatusResponseType() {
        return statusResponseType;
    }

    public static final Creator CREATOR = new Creator();

    public static final class Creator {

        private Creator() {
        }

        public EVSessionStatusResponse fromJSONString(String json) {
            try {
                return ApiClient.createGson().fromJson(json, EVSessionStatusResponse.class);
            } catch (Exception e) {
                return null;
            }
        }
    }
}
