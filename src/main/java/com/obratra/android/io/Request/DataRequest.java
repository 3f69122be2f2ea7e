/*
 * Request naming a referenced item by numeric ID and type string, with RECEIPT offered as a preset
 * type.
 */
package com.obratra.android.io.Request;

public class DataRequest extends StandardRequest {

    public static String DATA_REQUEST_RECEIPT = "RECEIPT";

    public int referenceID = 0;
    public String referenceType = "";
}
