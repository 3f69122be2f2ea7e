/*
 * Base class for request bodies. toString serializes the runtime subclass's fields to JSON using
 * ApiClient's Gson.
 */
package com.obratra.android.io.Request;

import app.data.ApiClient;

public class StandardRequest {

    public StandardRequest() {
    }

    @Override
    public String toString() {
        return ApiClient.createGson().toJson(this);
    }
}
